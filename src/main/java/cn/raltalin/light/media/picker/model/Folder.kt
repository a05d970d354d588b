package cn.raltalin.light.media.picker.model

/**
 * Starts empty; typed as a read-only List, so callers assign a new list rather than add to it.
 */
class Folder(var folderName: String){
    var images: List<Image> = ArrayList<Image>()
}
