/*
 * Shared translator that looks up strings in the dictionary given to setLocale and fills in
 * %{name} placeholders.
 */
package cn.raltalin.light.util

import com.facebook.react.bridge.ReadableMap

class I18n {
  /**
   * 当前使用地区
   */
  private var locale = "zh"
  private var dict: ReadableMap? = null

  companion object {
    private var instance: I18n? = null

    fun share(): I18n {
      return instance ?: synchronized(this) {
        val ret = instance ?: I18n()
        instance = ret
        return ret
      }
    }
  }

  public fun setLocale(locale: String, dict: ReadableMap) {
    this.locale = locale
    this.dict = dict
  }

  public fun t(key: String): String? {
    return this.t(key, mapOf())
  }

  public fun t(key: String, option: Map<String, String>): String? {
    // Before setLocale is called, or for a key the dictionary lacks, the key itself is returned.
    val dict = this.dict ?: return key

    if (!dict.hasKey(key)) {
      return key
    }

    var value = dict.getString(key)

    // E.g. "Hi %{name}" with option name=Ann gives "Hi Ann". Placeholders that have no matching
    // option stay as written.
    for ((k, v) in option) {
      value = value?.replace("%{" + k + "}", v)
    }

    return value
  }
}
