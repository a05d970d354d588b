/*
 * Displays images and videos with a selection check, a dimmed overlay on selected items, a GIF or
 * video badge and, for videos, a duration. setImages hands the list to an AsyncListDiffer and also
 * publishes a copy through ImagesLiveData. Selection state is held in SelectionLiveData, whose
 * value is read as non-null. Tapping the check toggles the item there, passes the new selection to
 * the listener, then rebinds every row; tapping the image reports the item for preview.
 */
package cn.raltalin.light.media.picker.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import cn.raltalin.light.media.R
import cn.raltalin.light.media.picker.loader.ImageLoader
import cn.raltalin.light.media.picker.model.Image
import cn.raltalin.light.media.repository.ImagesLiveData
import cn.raltalin.light.media.repository.SelectionLiveData
import cn.raltalin.light.util.Callback
import cn.raltalin.light.util.FileUtil

internal class ImageAdapter(context: Context, imageLoader: ImageLoader) :
    ListAdapter<ImageAdapter.ImageViewHolder>(context, imageLoader) {

    private val differ by lazy { AsyncListDiffer<Image>(this, ListDiffer()) }
    private var itemPreviewListener: ((Image) -> Unit)? = null
    private var imageSelectedListener: ((List<Image>) -> Unit)? = null
    private val selectionLiveData = SelectionLiveData.getInstance()

    fun setImages(images: List<Image>) {
        differ.submitList(images)
        // A copy is set, so later changes to the caller's list do not alter the published value.
        ImagesLiveData.getInstance().value = ArrayList(images)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(inflater.inflate(R.layout.activity_picker_item_image, parent, false))
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = differ.currentList.getOrNull(position) ?: return
        val selected = isSelected(item)
        val gif = FileUtil.isGifFormat(item.mime)
        imageLoader.loadImage(item, holder.imageView)
        val video = FileUtil.isVideoFormat(item.mime)
        val show = video || gif
        // Only videos show a duration; it is loaded lazily when not yet known
        holder.textView.text = ""
        if (video && item.duration != null) {
            holder.textView.text = FileUtil.formatDuration(item.duration)
        } else if (video) {
            FileUtil.getVideoDuration(context, item.uri, object : Callback {
                override fun handler(message: Any) {
                    // The duration is stored on the item, so a later bind of it formats the value
                    // directly instead of loading it again.
                    item.duration = message as Long
                    (context as Activity).runOnUiThread {
                        // Only while the holder still shows this item; a scrolled one shows another.
                        if (differ.currentList.getOrNull(holder.bindingAdapterPosition) == item) {
                            holder.textView.text = FileUtil.formatDuration(item.duration)
                        }
                    }
                }
            })
        }
        holder.imageView.setOnClickListener {
            itemPreviewListener?.invoke(item)
        }
        holder.pickerSelectView.setOnClickListener {
            SelectionLiveData.getInstance().onCheckClicked(item, context)
            // Read after onCheckClicked, so the listener gets the value as updated by that call.
            imageSelectedListener?.invoke(selectionLiveData.value!!)
            // Rebinds every row so each check icon and overlay is worked out again from the
            // selection.
            refreshSelection()
        }
        // The icon is only visible when the text layout is shown, so an item that is neither GIF
        // nor video gets the video icon but keeps it hidden.
        val typeIcon = if (gif) R.drawable.gif else R.drawable.video
        val checkIcon = if (selected) R.drawable.picker_pick_on else R.drawable.picker_pick_off
        // Selected items are dimmed by a half-opaque overlay; for unselected ones it is fully
        // transparent.
        holder.alphaView.alpha = if (selected) 0.5f else 0f
        holder.textLayout.visibility = if (show) View.VISIBLE else View.GONE
        holder.imageType.setImageResource(typeIcon)
        holder.pickerSelectView.setImageResource(checkIcon)
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    private fun isSelected(image: Image): Boolean {
        // Matches by path rather than object equality, so a different Image instance with the same
        // path still counts as selected.
        selectionLiveData.value!!.forEach {
            if (it.path == image.path) {
                return true
            }
        }
        return false
    }

    fun setImageSelectedListener(imageSelectedListener: ((List<Image>) -> Unit)?) {
        this.imageSelectedListener = imageSelectedListener
    }

    fun setImagePreviewListener(imagePreviewListener: ((Image) -> Unit)?) {
        this.itemPreviewListener = imagePreviewListener
    }

    fun refreshSelection() {
        // A full rebind, because no record of which positions changed selection is kept.
        notifyDataSetChanged()
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.pickerImageView)
        val imageType: ImageView = itemView.findViewById(R.id.pickerImageType)
        val pickerSelectView: ImageView = itemView.findViewById(R.id.pickerSelectView)
        val alphaView: View = itemView.findViewById(R.id.pickerAlphaView)
        val textLayout: LinearLayout = itemView.findViewById(R.id.pickerTextLayout)
        val textView: TextView = itemView.findViewById(R.id.pickerTextView)
    }
}
