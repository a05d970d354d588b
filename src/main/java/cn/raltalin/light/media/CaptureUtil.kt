/*
 * Launches image or video capture from a React Native context and turns the activity results into
 * arrays of maps for JavaScript. captureImage and captureVideo start an activity for result with a
 * request code from Constant. When that result arrives, getImageResult or getVideoResult builds
 * the reply. The image path returned by captureImage must be kept and passed back as original,
 * since the result step reads the photo from it.
 */
package cn.raltalin.light.media

import android.content.Intent
import android.provider.MediaStore
import cn.raltalin.light.util.Constant
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.MapUtil
import cn.raltalin.light.util.logger.Logger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import java.io.File

class CaptureUtil {

  private var tag = "CaptureUtil"

  /**
   * 拍照
   */
  fun captureImage(context: ReactContext, cameraType: String?): String {
    val currentActivity = context.currentActivity
    if (currentActivity == null) {
      Logger.e(tag, "E_ACTIVITY_DOES_NOT_EXIST")
      throw MediaException(-1, "Activity doesn't exist")
    }
    Logger.d(tag, "captureImage")
    val imageFile = FileUtil.generateImageFile(context)

    // The value "custom" picks the in-app CameraActivity, which gets a plain file path; any other
    // value, null included, uses the system camera, which gets a URI in EXTRA_OUTPUT.
    val intent =  if (cameraType == "custom") Intent(context,CameraActivity::class.java)
    else Intent(MediaStore.ACTION_IMAGE_CAPTURE)

    if(cameraType == "custom")
      intent.putExtra("filePath", imageFile.absolutePath)
    else
      intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.uriFromFile(context, imageFile.absolutePath))


    Logger.d(tag, "captureImage startActivity", intent)
    currentActivity.startActivityForResult(intent, Constant.MEDIA_REQUEST_CAPTURE_IMAGE)

    // Returned at launch, before any photo is taken.
    return imageFile.absolutePath;
  }

  /**
   * 拍视频
   */
  fun captureVideo(context: ReactContext, params: ReadableMap) {
    val currentActivity = context.currentActivity
    if (currentActivity == null) {
      Logger.e(tag, "E_ACTIVITY_DOES_NOT_EXIST")
      throw MediaException(-1, "Activity doesn't exist")
    }

    Logger.d(tag, "captureVideo", params)
    val intent = Intent(currentActivity, VideoRecorderActivity::class.java)

    // Missing keys fall back to 90 for duration, 720x720 and 3,000,000 bit/s; fps is always 30.
    val duration = if (params.hasKey("duration")) params.getInt("duration") else 90
    val height = if (params.hasKey("videoHeight")) params.getInt("videoHeight") else 720
    val width = if (params.hasKey("videoWidth")) params.getInt("videoWidth") else 720
    val bitrate = if (params.hasKey("videoBitRate")) params.getInt("videoBitRate") else 3_000_000

    intent.putExtra("width", width)
    intent.putExtra("height", height)
    intent.putExtra("bitrate", bitrate)
    intent.putExtra("duration", duration)
    intent.putExtra("fps", 30)

    Logger.d(tag, "captureVideo startActivity", intent)
    currentActivity.startActivityForResult(intent, Constant.MEDIA_REQUEST_CAPTURE_VIDEO)

  }


  fun getImageResult(context: ReactContext, locations: HashMap<String, Any?>, params: ReadableMap, original: String): WritableArray {

    Logger.d(tag, "getImageResult", locations, params, original)

    val array = Arguments.createArray()
    val size = if (params.hasKey("size")) params.getInt("size") else 1000

    // A missing file is treated as a cancelled capture and yields an empty array.
    if (!File(original).exists()) {
      Logger.d(tag, "cancelCapture")
      return array
    }

    val exif = FileUtil.getExif(original)

    // Entries from locations replace EXIF entries that have the same key.
    exif.putAll(locations)

    // size bounds both sides of the resize, 1000 by default, and the EXIF orientation is applied.
    val bitmap = FileUtil.resize(original, size.toDouble(), size.toDouble(), exif.get("orientation") as Int)
    val path = FileUtil.saveImageToFile(context, bitmap, 100)

    // These keys are written after the merge, so width and height describe the resized bitmap, not
    // the original photo.
    exif.put("path", path)
    exif.put("type", "image")
    exif.put("height", bitmap.height)
    exif.put("width", bitmap.width)
    array.pushMap(MapUtil().toWritableMap(exif))
    bitmap.recycle()

    Logger.d(tag, "getImageResult success", exif)
    return array
  }

  fun getVideoResult(context: ReactContext, data: Intent?): WritableArray {

    val array = Arguments.createArray()

    Logger.d(tag, "getVideoResult", data)

    if (data == null) {
      Logger.d(tag, "cancel getVideoResult")
      return array
    }

    val map = Arguments.createMap()
    // The recorder's result must carry a "path" extra; without it this throws.
    val filePath = data.getStringExtra("path")!!

    val bitmap = FileUtil.thumbnail(filePath)
    val thumbnail = FileUtil.saveImageToFile(context, bitmap, 100)
    bitmap.recycle()

    map.putString("path", filePath)
    map.putString("type", "video")
    map.putString("thumbnail", thumbnail)

    Logger.d(tag, "getVideoResult success", map)
    array.pushMap(map)
    return array
  }

}
