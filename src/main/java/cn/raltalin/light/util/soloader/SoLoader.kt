/*
 * Copies native library files from a given folder into the app's private "libs" directory and then
 * loads the named ones. The class loader and that directory go to
 * LoadLibraryUtil.installNativeLibraryPath first. Only afterwards are the libraries copied, then
 * loaded by absolute path in the caller's order.
 */
package cn.raltalin.light.util.soloader

import android.content.Context
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.logger.Logger
import java.io.File

class SoLoader {
    companion object {
        private const val TAG = "soLoader"
    }

    fun load(context: Context, folder: String, soList: ArrayList<Any?>) {
        val dir = context.getDir("libs", Context.MODE_PRIVATE);
        Logger.d(TAG, "start load $dir")

        LoadLibraryUtil.installNativeLibraryPath(
                context.applicationContext.classLoader,
                dir)

        //copy 源文件夹下面的so到私有目录
        File(folder).listFiles()?.forEach {
            Logger.d(TAG, it.absolutePath)
            if (it.name.endsWith("so")) {
                val file = File(dir, it.name)
                // A copy already in the private directory is kept, so repeated calls skip the copy
                // step for that name.
                if (!file.exists()) {
                    Logger.d(TAG, "copy so - " + it.absolutePath)
                    FileUtil.copy(it.absolutePath, file.absolutePath)
                }
            }
        }

        //使用特定顺序加载so（如有需要）
        dir.listFiles()?.apply {
            // The loop runs only when the directory can be listed; each entry is turned into a
            // file name by the string template and loaded in list order.
            soList.forEach {
                Logger.d(TAG, "load so - " + File("$dir/$it").absolutePath)
                System.load(File("$dir/$it").absolutePath)
            }
        }

        Logger.d(TAG, "load finished")
    }
}
