/*
 * Queries MediaStore for images, and optionally videos, newest first by modification date. It
 * turns each cursor row into an Image and, in folder mode, groups the images into Folders keyed by
 * bucket name, plus a shared "recent" folder. run first asks for FIRST_LIMIT rows; if that many
 * come back, it queries again with no limit. onImageLoaded can therefore fire zero, one or two
 * times, and the second call carries the full set again, not just the remainder. The query is
 * built as Bundle arguments on Android O and above, and as a sort-order string with LIMIT below
 * that. Any exception along the way goes to onFailed.
 */
package cn.raltalin.light.media.picker.loader

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

import cn.raltalin.light.media.picker.model.Folder
import cn.raltalin.light.media.picker.model.Image
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.I18n

import java.io.File

/**
 * 实现媒体加载任务，完成后回调[ImageFileLoaderListener]
 *
 *  - A task for loading images/videos from SD card.
 */
class ImageFileLoaderRunnable (
    private val context: Context,
    /**
     * 文件夹模式
     */
    private val isFolderMode: Boolean,
    /**
     * 视频模式
     */
    private val onlyVideo: Boolean,
    private val includeVideo: Boolean,
    /**
     * 是否包含GIF
     */
    private val includeAnimation: Boolean,
    /**
     * 文件夹模式下应当忽略的文件列表
     */
    private val excludedImages: List<File?>?,
    private val listenerFile: ImageFileLoaderListener
) : Runnable {
    /**
     * Columns read by cursorToImage and cursorToFolder. cursorToFolder fetches the bucket name as
     * projection[2], so reordering this array changes which column it reads.
     */
    private val projection: Array<String> = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Files.FileColumns.MIME_TYPE,
        "date_modified"
    )


    companion object {
        private const val DEFAULT_FOLDER_NAME = "SDCARD"
        // Size of the quick first batch. A full batch triggers the second, unlimited query.
        private const val FIRST_LIMIT = 1000
        // Value of the MediaStore MEDIA_TYPE column for images; 3 below is the value for videos.
        private const val MEDIA_TYPE_IMAGE = 1
        private const val MEDIA_TYPE_VIDEO = 3

        private val i18n = I18n.share()

        /**
         * 初始化文件/文件夹，返回空将忽略处理该媒体
         */
        private fun makeSafeFile(path: String?): File? {
            // Null or empty paths, and any exception from File construction, yield null so the
            // caller skips the row.
            return try {
                if (path == null || path.isEmpty()) null else File(path)
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun run() {
        // A failing query (no storage permission, for one) is reported through onFailed.
        try {
            // 先加载前FIRST_LIMIT条，若已满则再加载全部
            val cursor = queryData(FIRST_LIMIT)
            // Count is read before processData closes the cursor. For example, 1000 rows gives
            // true, 999 gives false, and a null cursor gives false. Exactly 1000 items therefore
            // still costs a second query.
            val needQueryMore = cursor?.let {
                val imagesSize = it.count
                imagesSize == FIRST_LIMIT
            } ?: false
            processData(cursor)
            // The unlimited query returns the first 1000 rows again, so the listener receives a
            // fresh complete list rather than an addition.
            if (needQueryMore) processData(queryData())
        } catch (e: Exception) {
            listenerFile.onFailed(e)
        }
    }

    /**
     * 读取数据
     */
    private fun queryData(limit: Int? = null): Cursor? {
        return if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            queryDataO(limit)
        } else {
            queryDataM(limit)
        }
    }

    /**
     * Android O及以上获取数据方式
     */
    private fun queryDataO(limit: Int? = null): Cursor? {
        val uri = getSourceUri()
        // onlyVideo is checked first, so it wins when both flags are set. In the images-only case
        // the empty selection adds no filter, because the Images table from getSourceUri already
        // limits the rows.
        val selection =  when {
            onlyVideo -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=$MEDIA_TYPE_VIDEO"
            includeVideo -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=$MEDIA_TYPE_IMAGE OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=$MEDIA_TYPE_VIDEO"
            else -> ""
        }
        val queryArgs = Bundle()
        // Sorting uses the "date_modified" column, the same one the projection reads, newest
        // first.
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Video.Media.DATE_MODIFIED))
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
        // With no limit, every matching row is returned.
        if (limit != null) {
            queryArgs.putInt(
                ContentResolver.QUERY_ARG_LIMIT,
                limit
            )
        }
        return context.contentResolver.query(uri, projection, queryArgs, null)
    }

    /**
     * Android O以下获取数据方式
     */
    private fun queryDataM(limit: Int? = null): Cursor? {
        val uri = getSourceUri()
        val selection = when {
            onlyVideo -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=$MEDIA_TYPE_VIDEO"
            includeVideo -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=$MEDIA_TYPE_IMAGE OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=$MEDIA_TYPE_VIDEO"
            else -> ""
        }
        // For example, a limit of 1000 gives "date_modified DESC LIMIT 1000". Without a limit,
        // only the ordering is sent.
        val sortOrder = if (null != limit) "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC LIMIT $limit" else "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
        return context.contentResolver.query(uri, projection, selection, null, sortOrder)
    }

    /**
     * 数据源，根据配置选择[MediaStore.Images]或者[MediaStore.Files]
     */
    private fun getSourceUri(): Uri {
        // Only the Files table holds images and videos together, so it is needed whenever videos
        // may be included.
        return when {
            onlyVideo || includeVideo -> MediaStore.Files.getContentUri("external")
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
    }

    /**
     * 处理数据
     */
    private fun processData(data: Cursor?) {
        // A null cursor produces no callback at all for this query.
        data ?: return
        val images: MutableList<Image> = mutableListOf()
        val folders: MutableMap<String, Folder> = mutableMapOf()
        // An empty cursor still reaches onImageLoaded, with two empty lists.
        if (data.moveToFirst()) {
            do {
                val image = cursorToImage(data)
                if (null != image) {
                    images.add(image)
                    cursorToFolder(data, image, folders)
                }
            } while (data.moveToNext())
        }
        // The cursor is closed here, so callers must not touch it after processData.
        data.close()
        // mutableMapOf keeps insertion order. The recent folder is inserted before the first
        // image's own folder, so it comes first in the list.
        listenerFile.onImageLoaded(images, folders.values.toList())
    }

    /**
     * 输出[Image]
     */
    private fun cursorToImage(data: Cursor): Image? {
        // The path is taken from this content URI, for example "/external/images/media/42" for id
        // 42 ("/external/video/media/42" for a video). It is this path that Image stores and that
        // excludedImages is compared against.
        val mime = data.getString(data.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE))
        val uri = ContentUris.withAppendedId(
            if (FileUtil.isVideoFormat(mime)) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            data.getLong(data.getColumnIndex(MediaStore.Files.FileColumns._ID))
        )

        // A URI without a path drops the row.
        val path = uri.path ?: return null

        val file = makeSafeFile(path) ?: return null

        // Skip files in the excluded list
        if (excludedImages?.contains(file) == true) {
            return null
        }

        val id = data.getLong(data.getColumnIndex(MediaStore.Files.FileColumns._ID))
        val name = data.getString(data.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME))

        val dateTime = data.getLong(data.getColumnIndex("date_modified"))

        // GIFs are dropped unless includeAnimation is set; this check runs after the exclusion
        // check.
        if (!includeAnimation && FileUtil.isGifFormat(mime)) {
            return null
        }
        // Rows lacking a display name or MIME type are skipped.
        if (null == name || null == mime) return null
        return Image(
            id,
            name,
            path,
            mime,
            dateTime
        )
    }

    /**
     * 根据媒体文件Cursor创建或获取相应的[Folder]
     * 同时当前媒体文件加入到[Folder]中
     *
     * @param data            媒体文件Cursor
     * @param image           当前媒体
     * @param folders         所有文件夹中分类
     */
    private fun cursorToFolder(
        data: Cursor,
        image: Image,
        folders: MutableMap<String, Folder>
    ) {
        // Outside folder mode the map stays empty, so the listener receives an empty folder list.
        if (!isFolderMode) {
            return
        }
        var folderName = data.getString(data.getColumnIndex(projection[2]))
        if (null == folderName) {
            val path = image.path
            // With no bucket name, the parent of the content-URI path is used. For example,
            // "/external/images/media/42" gives "media". If there is no parent,
            // DEFAULT_FOLDER_NAME is used.
            folderName = File(path).parentFile?.name ?: DEFAULT_FOLDER_NAME
        }

        // A missing translation throws at the !!, and run reports it through onFailed.
        val recentName = i18n.t("recent_projects")!!
        var recentFolder = folders[recentName]
        // The recent folder is created on the first accepted image, so it exists only when at
        // least one image was loaded.
        if (null == recentFolder) {
            recentFolder = Folder(recentName)
            folders[recentName] = recentFolder!!
        }

        var folder = folders[folderName]
        if (null == folder) {
            folder = Folder(folderName)
            folders[folderName] = folder!!
        }
        // Each image goes into both the recent folder and its own bucket folder.
        recentFolder.images.add(image)
        folder.images.add(image)
    }
}
