package cn.raltalin.light.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date texts of the native screens, in the device's time zone.
 */
class DateUtil {
    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    fun curDate(): String = SimpleDateFormat(PATTERN, Locale.ROOT).format(Date())

    /**
     * An EXIF date ("yyyy:MM:dd HH:mm:ss") as "yyyy-MM-dd HH:mm:ss"; null when it is null or not
     * an EXIF date.
     */
    fun formatDate(exifDateTime: String?): String? {
        if (exifDateTime == null) return null
        return try {
            val date = SimpleDateFormat(EXIF_PATTERN, Locale.ROOT).apply { isLenient = false }.parse(exifDateTime)
            SimpleDateFormat(PATTERN, Locale.ROOT).format(date!!)
        } catch (e: ParseException) {
            null
        }
    }

    companion object {
        private const val PATTERN = "yyyy-MM-dd HH:mm:ss"
        private const val EXIF_PATTERN = "yyyy:MM:dd HH:mm:ss"
    }
}
