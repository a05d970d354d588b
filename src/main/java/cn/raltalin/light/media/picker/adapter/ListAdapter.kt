package cn.raltalin.light.media.picker.adapter

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import cn.raltalin.light.media.picker.loader.ImageLoader

/**
 * Base of the picker's adapters: the context, the image loader and an inflater for item views.
 */
internal abstract class ListAdapter<VH : RecyclerView.ViewHolder>(
    val context: Context,
    val imageLoader: ImageLoader
) : RecyclerView.Adapter<VH>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
}
