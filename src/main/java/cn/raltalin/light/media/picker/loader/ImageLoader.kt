/*
 * Shows an Image's URI in an ImageView through Glide. The picker placeholder is shown while
 * loading and when loading fails, and the result cross-fades in.
 */
package cn.raltalin.light.media.picker.loader

import android.widget.ImageView

import cn.raltalin.light.media.R
import cn.raltalin.light.media.picker.model.Image

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

/**
 * 图片加载器
 */
class ImageLoader {
    /**
     * [ImageView]加载[Image]对象中资源
     */
    fun loadImage(image: Image, imageView: ImageView) {
        // The request is bound to the view's context, so Glide ties its lifecycle to that context.
        Glide.with(imageView.context)
            .load(image.uri)
            .apply(
                RequestOptions.placeholderOf(R.drawable.picker_placeholder)
                    .error(R.drawable.picker_placeholder)
            ).transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView)
    }
}
