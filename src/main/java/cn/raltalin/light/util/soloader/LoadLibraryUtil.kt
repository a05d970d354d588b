package cn.raltalin.light.util.soloader

import cn.raltalin.light.util.logger.Logger
import java.io.File

/**
 * Puts a folder first on the native library path of an Android class loader (its DexPathList),
 * so System.loadLibrary finds the .so files copied there. A loader that keeps no such path is
 * left as it is.
 */
object LoadLibraryUtil {
    private const val TAG = "soLoader"

    @JvmStatic
    fun installNativeLibraryPath(classLoader: ClassLoader, folder: File) {
        val pathList = findField(classLoader.javaClass, "pathList")?.get(classLoader) ?: return
        val directoriesField = findField(pathList.javaClass, "nativeLibraryDirectories") ?: return
        @Suppress("UNCHECKED_CAST")
        val directories = ArrayList(directoriesField.get(pathList) as List<File>)
        directories.remove(folder)
        directories.add(0, folder)
        directoriesField.set(pathList, directories)
        val elementsField = findField(pathList.javaClass, "nativeLibraryPathElements") ?: return
        val systemDirectories = findField(pathList.javaClass, "systemNativeLibraryDirectories")
            ?.get(pathList) as? List<*> ?: emptyList<File>()
        val makePathElements = pathList.javaClass.getDeclaredMethod("makePathElements", List::class.java)
        makePathElements.isAccessible = true
        elementsField.set(pathList, makePathElements.invoke(null, directories + systemDirectories))
        Logger.d(TAG, "native library path: $directories")
    }

    private fun findField(type: Class<*>, name: String): java.lang.reflect.Field? {
        var current: Class<*>? = type
        while (current != null) {
            try {
                return current.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }
}
