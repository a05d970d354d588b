package cn.raltalin.light.media.picker.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout whose height is measured with the width spec, keeping it square.
 */
class SquareFrameLayout
@JvmOverloads
constructor(context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
):FrameLayout(context,attrs,defStyleAttr){

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec as the height spec makes the measured height follow the width, so
        // the view stays square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
