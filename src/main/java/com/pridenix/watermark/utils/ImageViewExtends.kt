/*
 * Adds ImageView extensions that load a URL through Glide into the view itself, sharing one
 * RequestOptions builder for placeholder, error image, high priority and automatic disk caching.
 */
package com.pridenix.watermark.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pridenix.watermark.R

/**
 * 项目扩展类
 */


fun ImageView.loadAdImage(url: String?) {

    val options = getOptions()
    Glide.with(this)
        .load(url)
        .apply(options)
        .into(this)
}

/**
 * Rounded corners and the shared options are merged onto one request; the radius, 20 by default,
 * goes straight to RoundedCorners, and the top banner drawable shows while loading and on failure.
 */
fun ImageView.loadRoundCornerImage(url: String?, roundingRadius: Int = 20) {

    val options = getOptions(R.mipmap.img_top_banner, R.mipmap.img_top_banner)
    Glide.with(this)
        .load(url)
        .apply(RequestOptions.bitmapTransform(RoundedCorners(roundingRadius)))
        .apply(options)
        .into(this)
}

// useCache is currently not applied to the options
private fun ImageView.getOptions(
    placeholder: Int = R.mipmap.img_splash,
    error: Int = R.mipmap.img_splash,
    useCache: Boolean = false
): RequestOptions {
    return RequestOptions()
        .placeholder(placeholder)
        .error(error)
        .priority(Priority.HIGH)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
}
