/*
 * Supplies the pages of a banner: each page is a full-size, center-cropped ImageView clipped to
 * rounded corners, and the URL bound to a position is loaded into it with a corner radius of 20.
 */
package com.pridenix.watermark.ui.adapter

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pridenix.watermark.utils.loadRoundCornerImage
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.util.BannerUtils

class BannerImageAdapter(imgUrls: List<String>) :
    BannerAdapter<String, BannerImageAdapter.ImageHolder>(imgUrls) {

    /**
     * Holds only the list last passed to setData; the list given to the constructor goes to
     * BannerAdapter alone.
     */
    private var mImgUrls: List<String> = ArrayList()

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): ImageHolder {

        val imageView = ImageView(parent!!.context)
        imageView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // Outline clipping is used only from Lollipop on; older versions skip it and show whatever
        // the image load produces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //通过裁剪实现圆角
            BannerUtils.setBannerRound(imageView, 20f)
        }
        return ImageHolder(imageView)
    }

    override fun onBindView(holder: ImageHolder?, data: String?, position: Int, size: Int) {
        holder!!.imageView.loadRoundCornerImage(data,20)
    }

    class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView

        init {
            // Relies on onCreateHolder building only ImageViews; any other view here throws
            // ClassCastException.
            imageView = view as ImageView
        }
    }

    fun setData(imgUrls:List<String>){
        mImgUrls = imgUrls
        // BannerAdapter keeps its own copy of the list: hand it the new one (it notifies).
        setDatas(imgUrls)
    }
}
