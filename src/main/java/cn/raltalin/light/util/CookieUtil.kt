/*
 * Lazily created singleton that copies a URL's WebView cookies with save and writes them back with
 * load. Because load flushes and clears that copy, save captures again only after a load.
 */
package cn.raltalin.light.util

import android.webkit.CookieManager

import cn.raltalin.light.util.logger.Logger

class CookieUtil private constructor() {
  private var cookies: List<String> = listOf()

  companion object {
    private const val TAG = "util"
    @Volatile
    private var instance: CookieUtil? = null

    fun getInstance() = instance ?: synchronized(this) {
      instance ?: CookieUtil().also { instance = it }
    }
  }

  public fun save(url: String) {
    if (cookies.isNotEmpty()) {
      return
    }
    val manager = CookieManager.getInstance()
    val cookie = manager.getCookie(url)

    if (null != cookie) {
      Logger.d(TAG, cookie)
      // Splitting on ";" keeps any leading space, e.g. "a=1; b=2" gives "a=1" and " b=2".
      cookies = cookie.split(";")
    }
  }

  public fun load(url: String) {
    val manager = CookieManager.getInstance()

    for (value in cookies) {
      Logger.d(TAG, value)
      manager.setCookie(url, value)
    }

    manager.flush()

    cookies = listOf()
  }
}
