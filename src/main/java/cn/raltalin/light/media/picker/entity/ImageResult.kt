/*
 * Makes a picked image result (MIME type, content URI, time text) parcelable so it can travel in
 * an Intent or Bundle. The constructor taking a Parcel and writeToParcel must read and write the
 * fields in the same order.
 */
package cn.raltalin.light.media.picker.entity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class ImageResult(
    val mime: String,
    val uri: Uri,
    val time: String
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel wrote them. A null string comes back as the text
     * "null", and a missing URI throws at the !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readParcelable(Uri::class.java.classLoader)!!,
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mime)
        parcel.writeParcelable(uri, flags)
        parcel.writeString(time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageResult> {
        override fun createFromParcel(parcel: Parcel): ImageResult {
            return ImageResult(parcel)
        }

        override fun newArray(size: Int): Array<ImageResult?> {
            return arrayOfNulls(size)
        }
    }
}
