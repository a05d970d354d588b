package cn.raltalin.light.util

import android.content.Context

import cn.raltalin.light.util.logger.Logger

import java.lang.reflect.InvocationTargetException
import java.util.Date
import java.util.HashMap

class MemoryCache {
  private var cache: HashMap<String, CacheValue> = HashMap()

  companion object {
    private val TAG = "memoryCache"
    // Ten minutes in milliseconds: 1000 * 60 * 10 = 600,000.
    private const val KEEP = 1000 * 60 * 10

    // Gets the shared cache from getCache on the app's MainApplication, invoked on ctx's
    // application (ctx may be a React context that wraps it). If any
    // reflection step fails, a new empty cache is returned, so values set then are gone on the
    // next call.
    fun instance(ctx: Context): MemoryCache {
      var cache: MemoryCache
      try {
        val clazz = Class.forName(ctx.packageName + ".MainApplication")
        val method = clazz.getDeclaredMethod("getCache")
        method.isAccessible = true
        cache = method.invoke(ctx.applicationContext) as MemoryCache
      } catch (ex: ClassNotFoundException) {
        Logger.e(TAG, "fail to  getCache ClassNotFoundException", ex)
        cache = MemoryCache()
      } catch (ex: IllegalAccessException) {
        Logger.e(TAG, "fail to  getCache IllegalAccessException", ex)
        cache = MemoryCache()
      } catch (ex: IllegalArgumentException) {
        Logger.e(TAG, "fail to  getCache IllegalArgumentException", ex)
        cache = MemoryCache()
      } catch (ex: InvocationTargetException) {
        Logger.e(TAG, "fail to  getCache InvocationTargetException", ex)
        cache = MemoryCache()
      } catch (ex: NoSuchMethodException) {
        Logger.e(TAG, "fail to  getCache, NoSuchMethodException", ex)
        cache = MemoryCache()
      }

      return cache
    }

    @JvmStatic
    fun get(key: String, ctx: Context): Any? {
      val cache = instance(ctx).cache

      if (!cache.containsKey(key)) {
        return null
      }

      val now = Date()
      // Expired entries stay in the map; they just read as null.
      if (now.time - cache.get(key)!!.at.time > KEEP) {
        return null
      }

      return cache.get(key)!!.value
    }

    @JvmStatic
    fun set(key: String, value: Any, ctx: Context) {
      // Setting a key again replaces its value and restarts its ten-minute window.
      instance(ctx).cache.put(key, CacheValue(value, Date()))
    }

    @JvmStatic
    fun clear(key: String, ctx: Context) {
      instance(ctx).cache.remove(key)
    }
  }

  private class CacheValue(val value: Any, val at: Date) {}
}
