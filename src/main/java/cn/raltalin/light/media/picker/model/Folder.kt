package cn.raltalin.light.media.picker.model

/**
 * Starts empty; the loader adds each image of the folder to it.
 */
class Folder(var folderName: String){
    var images: MutableList<Image> = ArrayList<Image>()
}
