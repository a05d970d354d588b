/*
 * Single-method listener that hands an untyped message to its implementer.
 */
package cn.raltalin.light.util

interface Callback {
  fun handler(message: Any);
}
