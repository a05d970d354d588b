/*
 * Runtime exception pairing a numeric code with a derived React Native code string.
 */
package cn.raltalin.light.media

class MediaException
constructor(var code: Int, message: String?) : RuntimeException(message) {
    var rnCode: String? = if (code == -1) "E_ACTIVITY_DOES_NOT_EXIST" else "SYSTEM_ERROR"
}
