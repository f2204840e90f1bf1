/*
 * Glide calls one of the two methods for each cover request. Each method first checks that the
 * holder is still bound to the page the request was made for, because a recycled holder may be
 * showing another page by then.
 */
package com.yf.yuji.adapter

import android.graphics.Bitmap
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * 封面加载完成后按封面的平均色设置页面主题；加载失败用随机主题
 */
class ImageLoadListener(
    private val position: Int,
    private val holder: SlidePlayerAdapter.ViewHolder,
    private val adapter: SlidePlayerAdapter
) : RequestListener<Bitmap> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
        if (holder.bindingAdapterPosition == position) SlidePlayerAdapter.applyRandomTheme(holder)
        // Returning false lets Glide go on with its normal failure handling for the target.
        return false
    }

    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        if (holder.bindingAdapterPosition == position) {
            // Scaling to one pixel with filtering blends the whole cover into the single color
            // read back here.
            val color = Bitmap.createScaledBitmap(resource, 1, 1, true).getPixel(0, 0)
            SlidePlayerAdapter.applyTheme(holder, SlidePlayerAdapter.darkenColor(color), color)
        }
        return false
    }
}
