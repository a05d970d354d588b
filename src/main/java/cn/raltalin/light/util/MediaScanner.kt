/*
 * Indexes one file with the Android media scanner. scanFile stores the path and connects,
 * onMediaScannerConnected scans it, and onScanCompleted disconnects and clears the path.
 */
package cn.raltalin.light.util

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri

class MediaScanner(context: Context): MediaScannerConnection.MediaScannerConnectionClient {
  private var mediaScanConn: MediaScannerConnection? = null
  private var filePath: String = ""

  init {
    mediaScanConn = MediaScannerConnection(context, this)
  }

  public fun scanFile(filePath: String) {
    this.filePath = filePath
    mediaScanConn?.connect()
  }

  override fun onScanCompleted(path: String?, uri: Uri?) {
    mediaScanConn?.disconnect()
    filePath = ""
  }

  override fun onMediaScannerConnected() {
    // A null MIME type makes the scanner infer the type from the file extension.
    mediaScanConn?.scanFile(filePath, null)
  }
}
