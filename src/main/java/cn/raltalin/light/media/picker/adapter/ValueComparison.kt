/*
 * Compares two values with ==, which calls equals and allows nulls.
 */
package cn.raltalin.light.media.picker.adapter

internal class ValueComparison<T> {

    operator fun invoke(oldItem: T, newItem: T): Boolean = oldItem == newItem
}
