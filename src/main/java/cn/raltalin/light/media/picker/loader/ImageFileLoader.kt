package cn.raltalin.light.media.picker.loader

import android.content.Context

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 文件加载器
 *  - A task for loading images from SD card or other storages.
 */
class ImageFileLoader {
    private var executor: ExecutorService? = null

    /**
     * 停止加载
     */
    fun abortLoadImages() {
        // shutdown only stops new tasks from being accepted, so a load already running still
        // finishes and calls its listener. Clearing the field makes the next load create a fresh
        // executor.
        executor?.shutdown()
        executor = null
    }

    /**
     * 从设备存储中加载设备中文件
     *
     * @param context      上下文
     * @param listenerFile 文件加载监听器
     * @param type         type of files ("*" or "video" include videos)
     */
    fun loadDeviceImages(
        context: Context,
        listenerFile: ImageFileLoaderListener, type: String
    ) {
        // "*" and "video" include videos, and "video" alone restricts to videos. Any other type
        // loads images only.
        val includeVideo = "*" == type ||
                "video" == type
        val onlyVideo = "video" == type
        getExecutorService().execute(ImageFileLoaderRunnable(
            context, true, onlyVideo, includeVideo, true,
            null, listenerFile
        ))
    }

    /**
     * Thread pool for loading images.
     */
    private fun getExecutorService(): ExecutorService {
        // A single thread runs loads one at a time, in the order they were submitted.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
        return executor!!
    }
}
