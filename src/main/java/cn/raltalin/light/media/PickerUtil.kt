/*
 * Opens a media picker screen and then turns the chosen files into results for React Native. pick
 * stores its options in the shared PickerOptions object and starts PickerActivity for a result.
 * getResult takes the returned intent and works on a background thread: it copies each file into
 * app storage, resizes images and adds EXIF data plus a city and address, and makes thumbnails for
 * videos, compressing the large ones. Each finished file goes through emitFile, which counts it
 * against fileCount and sends a closing media-select-end once every file is counted. The counters
 * are instance fields and are reset at the start of each getResult call.
 */
package cn.raltalin.light.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.MimeTypeMap
import cn.raltalin.light.media.picker.PickerActivity
import cn.raltalin.light.media.picker.entity.ImageResult
import cn.raltalin.light.util.Callback
import cn.raltalin.light.util.Constant
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.MapUtil
import cn.raltalin.light.util.MemoryCache
import cn.raltalin.light.util.event.EventSender
import cn.raltalin.light.util.logger.Logger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class PickerUtil {
  /**
   * Picker settings held in a Kotlin object, so they are shared by every PickerUtil instance. Each
   * pick call overwrites all four values. When maxCount is not in the params, pick writes 0 rather
   * than the default of 40.
   */
  object PickerOptions {
    var multiple = false
    var type = "*"
    var maxCount = 40
    var duration = 90
  }

  internal var tag = "pickerUtil"
  /**
   * Number of files reported so far; emitFile compares it with fileCount to detect the end of a
   * batch.
   */
  private var emitIndex = 0
  private var fileCount: Int = 0
  /**
   * Files in the current batch that were missing or could not be decoded; reported as one total at
   * the end.
   */
  private var notExistsIndex = 0
  /*
  * open album
  * */
  fun pick(context: ReactContext, params: ReadableMap) {
    // Without a foreground activity there is nothing to launch from, so pick logs the error and
    // throws MediaException with code -1.
    val curActivity: Activity =
            (context.currentActivity
                    ?: run {
                      Logger.e(tag, "E_ACTIVITY_DOES_NOT_EXIST")
                      throw MediaException(-1,"Activity doesn't exist")
                    }
                    )

    Logger.d(tag,"pick",params)

    // type is required; the !! throws if the key is absent or null.
    val type = params.getString("type")!!
    val maxCount = if(params.hasKey("maxCount")) params.getInt("maxCount") else 0
    val duration = if(params.hasKey("duration")) params.getInt("duration") else 90
    val multiple = if(params.hasKey("multiple")) params.getBoolean("multiple") else false
    PickerOptions.type = type
    PickerOptions.multiple = multiple
    PickerOptions.maxCount = maxCount
    PickerOptions.duration = duration

    val intent = Intent(context,PickerActivity::class.java)
    Logger.d(tag,"pick startActivity",intent)
    // The launch is posted to the UI thread, so pick may return before the picker appears; the
    // result comes back under request code Constant.MEDIA_REQUEST_PICK.
    curActivity.runOnUiThread {
      curActivity.startActivityForResult(intent, Constant.MEDIA_REQUEST_PICK)
    }
  }

  fun getResult(
          context: ReactContext,
          data: Intent?,
          params: ReadableMap,
          callback: Callback
  ) {
    Logger.d(tag, "getResult", data, params)
    val results: WritableArray = Arguments.createArray()
    // Used as both the maximum width and the maximum height for resize; the default is 1000.
    val size: Int = if (params.hasKey("size")) params.getInt("size") else 1000
    // Local to each call, so at most one large-video warning is sent per batch.
    var hasEmittedWarning = false

    if (data != null) {
      val images: ArrayList<ImageResult>? = data.getParcelableArrayListExtra<ImageResult>("data")
      // An empty selection returns before media-select-start, so no events are sent at all.
      if (images != null && images.isEmpty()) {
        return
      }

      emitIndex = 0
      notExistsIndex = 0
      // 文件总长度
      EventSender.emit(context, "media-select-start", null)
      // fileCount is the target emitIndex must reach before the final media-select-end is sent.
      fileCount = images!!.size
      Logger.d(tag, "fileCount is " + fileCount)
      val cropping: Boolean = if (params.hasKey("cropping")) params.getBoolean("cropping") else false
      val multiple: Boolean = if (params.hasKey("multiple")) params.getBoolean("multiple") else false

      // Copying, decoding, compressing and location lookups happen off the calling thread; results
      // arrive only through events or the callback.
      thread {
        for (i in images.indices) {
          val image: ImageResult = images[i]
          // For a mime such as image/jpeg, type is image and ext is whatever MimeTypeMap gives for
          // that mime, possibly null.
          val type = image.mime.split("/")[0]
          val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(image.mime)
          // Any type other than image, including unknown ones, is stored under Videos.
          val typeName: String = if (type == "image") "Images" else "Videos"
          val destFile: File = FileUtil.generateFile(context, typeName, ext)
          var path = destFile.absolutePath
          try {
            FileUtil.copy(context, images[i].uri, path)
          } catch (e: IOException) {
            Logger.e(tag, e)
            // If the copy fails, this falls back to the source's own path, if the media store has
            // one. The existence check below decides whether it is usable.
            path = FileUtil.getFileRealPath(context, images[i].uri)?.let { File(it).absolutePath } ?: ""
          }

          val file = File(path)
          // A missing file still counts toward emitIndex, through the media-not-exists path, so
          // the batch can finish.
          if (!file.exists()) {
            // 文件不存在，跳过进度+1
            Logger.d(tag, "file not exists emit react native")
            val data: HashMap<Any?, Any?> = hashMapOf()
            emitFile(context, "media-not-exists", data)
            continue
          }

          if (type == "image") {
            // The EXIF map is mutable and becomes the image's result. Its orientation entry must
            // be an Int for the cast to resize.
            val exif = FileUtil.getExif(path, image.time)
            // 通过地图解析城市和地址
            val map = params.getString("map")
            val bitmap: Bitmap? = FileUtil.resize(path, size.toDouble(), size.toDouble(), exif["orientation"] as Int)
            // 空图片，跳过进度+1
            if (bitmap == null) {
              Logger.d(tag, "bitmap is null emit react native")
              val data: HashMap<Any?, Any?> = hashMapOf()
              emitFile(context, "media-not-exists", data)
              continue
            }

            // The reported path is this resized copy, not the file copied above.
            val imagePath = FileUtil.saveImageToFile(context, bitmap, 100)
            exif["path"] = imagePath
            exif["height"] = bitmap.height
            exif["width"] = bitmap.width
            exif["type"] = type

            // Height and width are read into the map before the bitmap is recycled.
            bitmap.recycle()
            // Coordinates in the EXIF trigger a reverse lookup, with AMap when no map is given.
            if (exif["lat"] != null && exif["long"] != null) {
              // 显然，exif有经纬度信息
              Logger.d(tag, "Query the map to get the city")
              // The lookup answers through the callback, possibly after the loop has moved on, so
              // each image's result is sent from inside its own handler.
              val location = LocationUtil()
              location.getCityByLatLng(
                      context,
                      map,
                      exif["lat"] as Double,
                      exif["long"] as Double,
                      object : Callback {
                        override fun handler(message: Any) {
                          Logger.d(tag, "city is $message by query map")
                          // A Map reply supplies city and address separately; any other reply is
                          // turned into a string and used for both.
                          if (message is Map<*, *>) {
                            val location = message as Map<String, String>
                            exif["city"] = location["city"]
                            exif["address"] = location["address"]
                          } else {
                            exif["city"] = message.toString()
                            exif["address"] = message.toString()
                          }
                          // With single-image cropping, the result goes to the caller's callback
                          // instead of an event, and emitFile is not called for that image.
                          if (cropping && !multiple) {
                            results.pushMap(MapUtil().toWritableMap(exif))
                            callback.handler(results)
                          } else {
                            emitFile(context, "media-select-end", exif)
                          }
                        }
                      }
              )
            } else if (MemoryCache.get("city", context) == null) {
              // 显然，exif不但没有经纬度信息，而且历史记忆里也没有城市信息
              Logger.d(tag, "memory cache is null, get the city")
              // This runs only when the EXIF has no coordinates and MemoryCache has no city;
              // getCity is called with an empty parameter map.
              val location = LocationUtil()
              location.getCity(
                      context,
                      map,
                      hashMapOf(),
                      object : Callback {
                        override fun handler(message: Any) {
                          Logger.d(tag, "city is $message by fetch city")
                          if (message is Map<*, *>) {
                            val location = message as Map<String, String>
                            exif["city"] = location["city"]
                            exif["address"] = location["address"]
                          } else {
                            exif["city"] = message.toString()
                            exif["address"] = message.toString()
                          }
                          if (cropping && !multiple) {
                            results.pushMap(MapUtil().toWritableMap(exif))
                            callback.handler(results)
                          } else {
                            emitFile(context, "media-select-end", exif)
                          }
                        }
                      }
              )
            } else {
              // 历史记忆中有城市信息
              Logger.d(tag, "city is " + MemoryCache.get("city", context) + " by memory cache")
              // Both cached values are cast to String.
              exif["city"] = MemoryCache.get("city", context) as String
              exif["address"] = MemoryCache.get("address", context) as String
              if (cropping && !multiple) {
                results.pushMap(MapUtil().toWritableMap(exif))
                callback.handler(results)
                // Leaving the thread ends the loop, so later files in the selection are not
                // processed.
                return@thread
              } else {
                emitFile(context, "media-select-end", exif)
              }
            }
          }
          if (type == "video") {
            val data = HashMap<Any?, Any?>()
            // The thumbnail is taken from the copied video, saved at quality 100, and its bitmap
            // is recycled right away.
            val bitmap: Bitmap = FileUtil.thumbnail(path)
            val thumb = FileUtil.saveImageToFile(context, bitmap, 100)
            bitmap.recycle()

            data["thumbnail"] = thumb
            data["type"] = type
            data["path"] = path

            // maxSize is in megabytes, 50 by default. With 50 the limit is 52,428,800 bytes, so a
            // 60 MB video takes the compression branch.
            val maxSize: Int = if (params.hasKey("maxSize")) params.getInt("maxSize") else 50
            if (File(path).length() < maxSize * 1024 * 1024) {
              Logger.d(tag, "video file lte ${maxSize}MB emit react native")
              emitFile(context, "media-select-end", data)
            } else {
              // Only the first oversized video in a batch triggers the warning; later ones are
              // compressed without another warning.
              if (!hasEmittedWarning) {
                hasEmittedWarning = true
                // 发送视频转码警告
                Logger.d(tag, "video file gte ${maxSize}MB emit react native warning")
                emitWarning(context, "media-convert-large-video")
              }

              // The compressed output gets a new file in Videos, with the same extension as the
              // source.
              val compressed = FileUtil.generateFile(context, "Videos", ext)
              FileUtil.compressVideo(path, compressed.absolutePath, object : Callback {
                override fun handler(message: Any) {
                  // A false reply means compression failed; data keeps the original path, and the
                  // file is still reported and counted.
                  if (message == false) {
                    Logger.d(tag, "compressVideo error, use original video: ", path)
                  } else {
                    data["path"] = compressed.absolutePath
                    Logger.d(tag, "video file gte ${maxSize}MB emit react native compress end")
                  }
                  emitFile(context, "media-select-end", data)
                }
              })
            }

          }
        }
      }
    }
  }

  /*
  * album Emit data once for each file
  * */
  fun emitFile(context: ReactContext, emitName: String, result: HashMap<*, *>) {
    // Only media-select-end events carry a payload, nested under result. The same event name with
    // an empty map marks the end of the batch.
    if (emitName == "media-select-end") {
      val data: WritableMap = Arguments.createMap()
      data.putMap("result", MapUtil().toWritableMap(result))
      Logger.d(tag, "select image success emit react native " + data)
      EventSender.emit(context, emitName, data)
    }
    if (emitName == "media-not-exists") {
      Logger.d(tag, "media-not-exists")
      // Missing files send no event of their own; they only add to the total reported at the end.
      notExistsIndex++
    }
    // Every call advances the count, whatever the event name. For example, with fileCount 3 and
    // one missing file, the third call sends media-select-error with count "1" and then an empty
    // media-select-end.
    emitIndex++
    Logger.d(tag, "emit file new index " + emitIndex)
    if (fileCount == emitIndex) {
      if (notExistsIndex > 0) {
        val data: WritableMap = Arguments.createMap()
        data.putString("type", "media-not-exists")
        data.putString("count", notExistsIndex.toString())
        Logger.d(tag, "send media-select-error " + emitName)
        EventSender.emit(context, "media-select-error", data)
      }
      // 图片选择结束
      Logger.d(tag, "send media-select-end")
      EventSender.emit(context, "media-select-end", Arguments.createMap());
    }
  }

  /*
  * Album: The video is large and needs to be transcoded
  * */
  internal fun emitWarning(context: ReactContext, emitName: String) {
    // 视频过大，需要转码
    if (emitName == "media-convert-large-video") {
      // Only media-convert-large-video is handled, and it goes out as media-select-error with the
      // name in its type field; any other name sends nothing.
      val data: WritableMap = Arguments.createMap()
      data.putString("type", emitName)
      Logger.d(tag, "send media-select-error " + emitName)
      EventSender.emit(context, "media-select-error", data)
    }
  }
}
