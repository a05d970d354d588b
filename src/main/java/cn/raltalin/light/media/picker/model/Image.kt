/*
 * Holds one media store entry and derives its content URI on first read. Equality follows the
 * path, ignoring case, so list removal and hashing treat entries with the same path as one.
 */
package cn.raltalin.light.media.picker.model

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import cn.raltalin.light.util.FileUtil

class Image
constructor(val id: Long, val name: String, val path: String, val mime: String, val time: Long) {
    var duration:Long? = null
    private var uriHolder: Uri? = null

    // format uri according mime type.
    val uri: Uri
        get(){
            // The URI is built once, then cached in uriHolder for later reads.
            var imageUri = uriHolder

            if(imageUri == null){
                var isVideo = FileUtil.isVideoFormat(mime)
                // A video MIME type selects the video collection and anything else selects the
                // image collection; the id is appended to that base.
                var contentUri = if(isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                imageUri = ContentUris.withAppendedId(contentUri, id)
                uriHolder = imageUri
            }

            return imageUri!!
        }


    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(javaClass != other?.javaClass) return false
        if(!(other as Image).path.equals(path, true))return false

        return true
    }


    // As equals: the path, ignoring case.
    override fun hashCode(): Int {
        return path.lowercase().hashCode()
    }


}
