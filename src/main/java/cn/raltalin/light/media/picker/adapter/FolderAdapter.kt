/*
 * Shows media folders as rows with a cover image, name and image count, and reports row taps to a
 * listener. Lists given to setFolders go to an AsyncListDiffer, and binding and item count both
 * read its current list, so rows change only once a new list has been applied.
 */
package cn.raltalin.light.media.picker.adapter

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
import cn.raltalin.light.media.picker.model.Folder

internal class FolderAdapter(context: Context, imageLoader: ImageLoader) :
    ListAdapter<FolderAdapter.FolderViewHolder>(context, imageLoader) {

    /**
     * The default ListDiffer compares folders with == for both identity and content.
     */
    private val differ by lazy { AsyncListDiffer<Folder>(this, ListDiffer()) }
    private var folderClickListener: ((Folder) -> Unit)? = null

    fun setFolders(folders: List<Folder>) {
        differ.submitList(folders)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        return FolderViewHolder(inflater.inflate(R.layout.activity_picker_item_folder, parent, false))
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        // A position outside the current list binds nothing.
        val folder = differ.currentList.getOrNull(position) ?: return
        // The cover is the first image, so a folder with no images binds nothing.
        if (folder.images.size <= 0) return
        imageLoader.loadImage(folder.images[0], holder.folderImage)
        holder.folderName.text = folder.folderName
        // For example, a folder of 12 images shows (12).
        holder.folderCount.text = String.format("(%d)", folder.images.size)
        // The listener is read at click time, so one set later still applies to rows already
        // bound.
        holder.folderView.setOnClickListener {
            folderClickListener?.invoke(folder)
        }
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    fun setFolderClickListener(folderClickListener: ((Folder) -> Unit)?) {
        this.folderClickListener = folderClickListener
    }

    class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val folderImage: ImageView = itemView.findViewById(R.id.pickerFolderImage)
        val folderView: LinearLayout = itemView.findViewById(R.id.pickerFolderView)
        val folderName: TextView = itemView.findViewById(R.id.pickerFolderName)
        val folderCount: TextView = itemView.findViewById(R.id.pickerFolderCount)
    }
}
