/*
 * Keeps the shared list of picked media and applies tap rules to it. init posts a starting list
 * and attaches an observer. onCheckClicked then edits that list in place and republishes it. Both
 * methods act on the companion instance, not on the receiver.
 */
package cn.raltalin.light.media.repository

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cn.raltalin.light.media.PickerUtil.PickerOptions
import cn.raltalin.light.media.picker.model.Image
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.I18n
import cn.raltalin.light.util.logger.Logger

class SelectionLiveData: MutableLiveData<ArrayList<Image>>() {
    private val tag = "SelectionLiveData"

    private object SelectionHolder{
        val holder = SelectionLiveData()
    }

    companion object{
        private val instance: SelectionLiveData = SelectionHolder.holder
        fun getInstance(): SelectionLiveData = instance
        val i18n: I18n = I18n.share()
    }

    /**
     * Starts observing with an empty selection.
     */
    fun init(lifecycleOwner: LifecycleOwner?, observer: Observer<in ArrayList<Image>>): SelectionLiveData {
        return init(lifecycleOwner, ArrayList(), observer)
    }

    fun init(lifecycleOwner: LifecycleOwner?, images: ArrayList<Image>, observer: Observer<in ArrayList<Image>>): SelectionLiveData {
        val instance = SelectionLiveData.instance
        // postValue applies on the main thread later, so value can still be the old list right
        // after init returns.
        instance.postValue(images)
        instance.observe(lifecycleOwner!!, observer)

        return instance;
    }

    fun onCheckClicked(image: Image, context: Context) {
        val selectionLiveData = SelectionLiveData.instance

        var addToList = true
        // The list is mutated in place, and a value must already be set or the !! throws.
        val images: ArrayList<Image> = selectionLiveData.value!!

        // Membership is tested by exact path, but remove relies on equals, which ignores case.
        if (images.any { it.path == image.path }) {
            images.remove(image)
        }else{

            // 当前的选项为视频文件
            var isVideo = FileUtil.isVideoFormat(image.mime)
            if (isVideo) {
                // A video with no known duration is not added, and the list is not republished.
                val duration = image.duration ?: return

                // Duration is compared in milliseconds against a limit in seconds. For example,
                // with a limit of 30 the bound is 30000, so 30001 ms is rejected and 30000 ms is
                // accepted.
                if (duration > (PickerOptions.duration * 1000)) {
                    Logger.d(tag, "Video's duration is over setting")

                    Toast.makeText(
                        context, i18n.t(
                            "select_video_max_second", mapOf("second" to
                                    "${PickerOptions.duration}"
                            )
                        ), Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
            }

            //  如果本次操作不是多选，则清空之前的操作
            if(!PickerOptions.multiple){
                Logger.d(tag, "Radio remove all selected images.")
                images.clear()
                logImageInfo(image)
                images.add(image)
            }else if(addToList){
                // With maxCount 9 and nine entries already picked, the tenth is refused and the
                // list is not republished.
                if(images.size >=  PickerOptions.maxCount){
                    Logger.d(tag, "The maximum number of options is exceeded. maxCount: " + PickerOptions.maxCount);
                    Toast.makeText(
                        context, i18n.t(
                            "select_maximum_quantity", mapOf("count" to
                                    "${PickerOptions.maxCount}"
                            )
                        ), Toast.LENGTH_SHORT
                    ).show();
                    addToList = false
                }
                else{
                    logImageInfo(image)
                    images.add(image)
                }
            }
        }

        //  更新选择的文件列表
        if (addToList) {
            // Assigning the same list object still notifies observers, because setValue always
            // dispatches.
            selectionLiveData.value = images
        }
    }

    /**
     * Reading uri here also fills the Image's cached URI.
     */
    private fun logImageInfo(image: Image) {
        Logger.d(tag, "Choose Image:\n | name: ${image.name}\n | uri : ${image.uri}\n | path: ${image.path}\n | mime: ${image.mime}\n | time: ${image.time}")
    }
}
