/*
 * Turns two pairwise comparisons into a DiffUtil item callback; by default both identity and
 * content use ==, so unequal items count as removed and inserted.
 */
package cn.raltalin.light.media.picker.adapter

import androidx.recyclerview.widget.DiffUtil

internal class ListDiffer<T>(
    private val areItemTheSame: ValueComparison<T> = ValueComparison(),
    private val areContentTheSame: ValueComparison<T> = ValueComparison()
) : DiffUtil.ItemCallback<T>() {

    override fun areItemsTheSame(oldItem: T & Any, newItem: T & Any): Boolean = areItemTheSame(oldItem, newItem)

    override fun areContentsTheSame(oldItem: T & Any, newItem: T & Any): Boolean =
        areContentTheSame(oldItem, newItem)
}
