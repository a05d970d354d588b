/*
 * Starts a UCrop crop of an image file and reads its output path back from the activity result.
 * crop launches UCrop with request code Constant.MEDIA_REQUEST_CROP, and the caller's activity
 * result for that code is then handed to getResult.
 */
package cn.raltalin.light.media

import android.content.Intent
import android.net.Uri
import cn.raltalin.light.util.Constant
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.logger.Logger
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File

class CroppingUtil{

  private val tag = "media"

  /**
   * Starts UCrop to crop the image at the given path
   */
  fun crop(context: ReactContext, path: String, params: ReadableMap) {
    val currentActivity = context.currentActivity
    if (currentActivity == null) {
      Logger.e(tag, "E_ACTIVITY_DOES_NOT_EXIST")
      throw MediaException(-1, "Activity doesn't exist")
    }

    Logger.d(tag, "crop", path, params)

    // -1 stands for an absent value; only when both are positive are the ratio and maximum size
    // taken from them, otherwise the 1:1 ratio set below stays.
    val width = if (params.hasKey("width")) params.getInt("width") else -1
    val height = if (params.hasKey("height")) params.getInt("height") else -1
    val imageFile = FileUtil.generateImageFile(context)

    val cropping = UCrop.of(Uri.fromFile(File(path)), Uri.fromFile(imageFile))
      .withAspectRatio(1F, 1F)

    val cropped = if (width > 0 && height > 0) {
      cropping.withAspectRatio(width.toFloat(), height.toFloat())
        .withMaxResultSize(width, height)
    } else
      cropping

    val options = UCrop.Options()
    options.setFreeStyleCropEnabled(false)
    // Freestyle cropping is off, and only the first UCrop tab allows a gesture, scaling.
    options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.NONE)

    cropped.withOptions(options).start(currentActivity, Constant.MEDIA_REQUEST_CROP)
  }

  /**
   * 裁剪
   */
  fun getResult(resultCode: Int, data: Intent?): String?{

    if (data == null) {
      Logger.d(tag, "cancel crop")
      return null
    }
    if (resultCode == UCrop.RESULT_ERROR) {
      val error = UCrop.getError(data)
      Logger.e(tag, error)
    }

    // Error results reach this line too; the path is null when the intent holds no output URI.
    val path = UCrop.getOutput(data)?.path
    Logger.d(tag, "crop success", path)
    return path
  }

}
