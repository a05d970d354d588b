/*
 * Copies Kotlin hash maps and React Native readable maps into new writable maps for the React
 * bridge.
 */
package cn.raltalin.light.util

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

class MapUtil {
  public fun toWritableMap(map: HashMap<*, *>): WritableMap {
    val ret = Arguments.createMap()

    for ((k, v) in map) {
      // Every key must be a String, and any value other than String, Boolean or Int must be a
      // Double, or the cast throws.
      val key = k as String
      when (v) {
        is String -> ret.putString(key, v)
        is Boolean -> ret.putBoolean(key, v)
        is Int -> ret.putInt(key, v)
        else -> ret.putDouble(key, v as Double)
      }
    }

    return ret
  }

  public fun copy(map: ReadableMap): WritableMap {
    val ret = Arguments.createMap()

    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      // Only Boolean, Number and String entries are copied, and numbers always become doubles.
      // Nulls, nested maps and arrays are dropped.
      when (map.getType(key)) {
        ReadableType.Boolean -> {
          ret.putBoolean(key, map.getBoolean(key))
        }
        ReadableType.Number -> {
          ret.putDouble(key, map.getDouble(key))
        }
        ReadableType.String -> {
          ret.putString(key, map.getString(key))
        }
        else -> {
        }
      }
    }

    return ret
  }
}
