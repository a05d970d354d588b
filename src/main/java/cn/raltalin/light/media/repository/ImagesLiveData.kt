/*
 * Exposes one shared LiveData holding an image list; getInstance always returns the instance built
 * in the nested holder object.
 */
package cn.raltalin.light.media.repository

import androidx.lifecycle.MutableLiveData
import cn.raltalin.light.media.picker.model.Image

class ImagesLiveData: MutableLiveData<ArrayList<Image>>(){

    private object ImagesHolder{
        val holder = ImagesLiveData()
    }

    companion object{
        private val instance: ImagesLiveData = ImagesHolder.holder
        fun getInstance(): ImagesLiveData = instance
    }
}
