/*
 * Callback pair through which ImageFileLoaderRunnable reports each batch of loaded media and
 * folders, or the exception that ended the load.
 */
package cn.raltalin.light.media.picker.loader

import cn.raltalin.light.media.picker.model.Folder
import cn.raltalin.light.media.picker.model.Image

/**
 * Callbacks for [ImageFileLoaderRunnable] running results
 */
interface ImageFileLoaderListener {
    fun onImageLoaded(images: List<Image>, folders: List<Folder>)
    fun onFailed(throwable: Throwable)
}
