/*
 * Opens the system document picker for office and PDF files and turns the picked URIs into maps
 * for JavaScript. show starts the picker with Constant.MEDIA_REQUEST_FILEPICK. The result intent
 * for that code goes to getFileResult, which passes each URI through getFileInfo to copy the file
 * locally and collect its name and size.
 */
package cn.raltalin.light.media

import android.content.Intent
import android.net.Uri
import cn.raltalin.light.util.Constant
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.logger.Logger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

class FilePickerUtil{

  private var tag = "FilePickerUtil"

  private val DOC = "application/msword"
  private val XLS = "application/vnd.ms-excel"
  private val PPT = "application/vnd.ms-powerpoint"
  private val XLS1 = "application/x-excel"
  private val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
  private val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
  private val PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
  private val PDF = "application/pdf"


  fun show(context: ReactContext){

    val currentActivity = context.currentActivity

    // Several files may be picked, and read permission on the returned URIs is requested.
    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    val array = arrayOf(DOC,DOCX,PDF,PPT,PPTX,XLS,XLS1,XLSX)

    // The broad application type is narrowed to the eight listed MIME types by EXTRA_MIME_TYPES.
    intent.type = "application/*"
    intent.putExtra(Intent.EXTRA_MIME_TYPES, array)

    // With no current activity nothing is launched, so no result will come back.
    currentActivity?.startActivityForResult(intent, Constant.MEDIA_REQUEST_FILEPICK)

  }

  private fun getFileInfo(context: ReactContext, uri: Uri): WritableMap {
    val map = Arguments.createMap()

    val fileInfo = FileUtil.getFileInfoByUri(context, uri) as Map<String, String>
    val size = fileInfo["size"]?.toDouble()
    val filename = fileInfo["filename"]

    // Files larger than 25 MB are reported without being copied
    if( size != null && size > 26214400.0 ){

      Logger.d(tag,"fileSize is too big", size)

      map.putDouble("fileSize" ,size)
      map.putString("type", "file")
      map.putString("name", filename)

      return map
    }

    // The copy takes the text after the last dot as its extension: "report.v2.pdf" gives "pdf",
    // and a name without a dot gives an empty one; with no filename nothing is copied and path is
    // empty.
    val path = if( filename != null){
      val extension = filename.substringAfterLast('.', "")
      Logger.d(tag, "extension", extension)
      FileUtil.saveOriginalFile(context, uri, extension)
    } else {
      ""
    }


    map.putString("path",path)
    map.putString("type", "file")
    map.putString("name", filename)
    if (size != null) {
      map.putDouble("fileSize" ,size)
    }

    Logger.d(tag,"getFileResult success", map)

    return map
  }

  fun getFileResult(context: ReactContext, data: Intent?): WritableArray{
    val array = Arguments.createArray()

    Logger.d(tag,"getFileResult", data)

    if( data == null ){
      Logger.d(tag,"cancel getFileResult")
      return array
    }

    // Multiple picks arrive in clipData, which is checked first; a single pick may come only in
    // data, and if neither is set the array stays empty.
    if (data.clipData != null) {
      val count = data.clipData!!.itemCount
      Logger.d(tag,"url count ：  " + count)

      for (i in 0 until count) {
        val uri = data.clipData!!.getItemAt(i).uri

        val info = getFileInfo(context, uri)

        array.pushMap(info)
      }

    }else if(data.data != null){
      val uri = data.data!!

      val info = getFileInfo(context, uri)

      array.pushMap(info)
    }

    return array
  }

}
