/*
 * Sizes a SurfaceView to keep a set aspect ratio, filling the offered space and overflowing one
 * side so frames look center-cropped. setAspectRatio stores the ratio, fixes the surface buffer
 * size and requests a new layout; until it is called, onMeasure keeps the offered size.
 */
package cn.raltalin.light.media

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import cn.raltalin.light.util.logger.Logger
import kotlin.math.roundToInt

class AutoFitSurfaceView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle) {
  private val tag = "media"

  /**
   * Zero means no ratio has been set yet.
   */
  private var aspectRatio = 0f

  fun setAspectRatio(width: Int, height: Int) {
    require(width > 0 && height > 0) { "Size cannot be negative" }
    aspectRatio = width / height.toFloat()
    holder.setFixedSize(width, height)

    requestLayout()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    var width = MeasureSpec.getSize(widthMeasureSpec)
    var height = MeasureSpec.getSize(heightMeasureSpec)


    if (aspectRatio == 0f) {
      setMeasuredDimension(width, height)
    } else {

      // Performs center-crop transformation of the camera frames
      var newWidth: Int
      var newHeight: Int
      // In portrait the ratio is inverted: a 1920x1080 ratio with 1080x2340 offered gives 0.5625,
      // and since 1080 < 1316.25 the result is 1316x2340.
      val actualRatio = if (width > height) aspectRatio else 1f / aspectRatio
      if (width < height * actualRatio) {
        newHeight = height
        newWidth = (height * actualRatio).roundToInt()
      } else {
        newWidth = width
        newHeight = (width / actualRatio).roundToInt()
      }

      Logger.d(tag,"Measured dimensions set: $newWidth x $newHeight")
      setMeasuredDimension(newWidth, newHeight)
    }
  }

}
