/*
 * Drives one RecyclerView that shows either an image grid or a folder list, reusing the
 * ImageAdapter and FolderAdapter created in init. setImageAdapter attaches a fresh spacing
 * decoration and four spans before handing over the images. setFolderAdapter removes that
 * decoration and drops back to one span. The listener setters only forward to the matching
 * adapter.
 */
package cn.raltalin.light.media.picker

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.raltalin.light.media.R
import cn.raltalin.light.media.picker.adapter.FolderAdapter
import cn.raltalin.light.media.picker.adapter.ImageAdapter
import cn.raltalin.light.media.picker.loader.ImageLoader
import cn.raltalin.light.media.picker.model.Folder
import cn.raltalin.light.media.picker.model.Image
import cn.raltalin.light.media.picker.view.GridSpacingItemDecoration

class RecyclerViewManager(private val recyclerView: RecyclerView) {
    private var layoutManager: GridLayoutManager
    /**
     * At most one decoration is kept on the view. It is removed before a new one is added, or the
     * spacing would build up on each switch to images.
     */
    private var itemOffsetDecoration: GridSpacingItemDecoration? = null
    private val imageAdapter: ImageAdapter
    private val folderAdapter: FolderAdapter

    init {
        // Starts with COLUMN spans. setItemDecoration sets four for images, setFolderAdapter one
        // again for folders.
        layoutManager = GridLayoutManager(context, COLUMN)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        imageAdapter = ImageAdapter(context, ImageLoader())
        folderAdapter = FolderAdapter(context, ImageLoader())
    }

    /**
     * A getter with no backing field, so init can use it even though it is declared later.
     */
    private val context get() = recyclerView.context

    /**
     * Only the image adapter is refreshed, even while the folder adapter is attached.
     */
    fun refreshRecyclerView() {
        imageAdapter.refreshSelection()
    }

    fun setImageSelectedListener(listener: (List<Image>) -> Unit) {
        imageAdapter.setImageSelectedListener(listener)
    }

    fun setImagePreviewListener(listener: (Image) -> Unit) {
        imageAdapter.setImagePreviewListener(listener)
    }

    fun setFolderClickListener(listener: (Folder) -> Unit) {
        folderAdapter.setFolderClickListener(listener)
    }

    /**
     * With no argument the grid is emptied, which the activity does when it switches to the folder
     * list.
     */
    fun setImageAdapter(images: List<Image> = emptyList()) {
        setItemDecoration()
        imageAdapter.setImages(images)
        recyclerView.adapter = imageAdapter
    }

    fun setFolderAdapter(folders: List<Folder> = emptyList()) {
        itemOffsetDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
        itemOffsetDecoration = null
        layoutManager.spanCount = COLUMN
        folderAdapter.setFolders(folders)
        recyclerView.adapter = folderAdapter
    }

    private fun setItemDecoration() {
        itemOffsetDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }
        val span = 4
        // Spacing in pixels from the item_padding dimension resource, applied between the four
        // columns.
        val spacing = context.resources.getDimensionPixelSize(R.dimen.item_padding)
        itemOffsetDecoration = GridSpacingItemDecoration(span, spacing)
        // Assigned on the line above, so the !! cannot see null here.
        recyclerView.addItemDecoration(itemOffsetDecoration!!)
        layoutManager.spanCount = span
    }

    companion object {
        private const val COLUMN = 1
    }
}
