/*
 * Binds each FormatBean to a row showing its format name and marks the selected entry with a check
 * icon, blue text and a blue-bordered background, while unselected rows get gray text and a plain
 * background.
 */
package com.pridenix.watermark.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorvoro.lib_common_ui.recyclerview.adapter.CommonAdapter
import com.dorvoro.lib_common_ui.recyclerview.base.BaseViewHolder
import com.pridenix.watermark.R
import com.pridenix.watermark.ui.model.FormatBean

class FormatAdapter(context: Context?, layoutId: Int?, datas: List<FormatBean>?) :CommonAdapter<FormatBean>(context, layoutId, datas) {
    override fun convert(holder: BaseViewHolder?, t: FormatBean, position: Int) {
         val rl_format = holder!!.getView<RelativeLayout>(R.id.rl_format_root)
        val tvFormatName = holder.getView<TextView>(R.id.tv_format_name)
                tvFormatName.text = t.format
        val ivFormatIsSelect = holder.getView<ImageView>(R.id.iv_format_isSelected)
        // 是否被选中
        if (t.isSelected) {
            ivFormatIsSelect.visibility = View.VISIBLE
            // mContext!! throws if the adapter was built with a null context.
            tvFormatName.setTextColor(mContext!!.resources.getColor(R.color.color_blue_30A0FF))
            rl_format.background =(mContext!!.resources.getDrawable(R.drawable.bg_white_f0f2f6_7radius_1stroke_30a0ff_shape))
        } else {
            ivFormatIsSelect.visibility = View.GONE
            tvFormatName.setTextColor(mContext!!.resources.getColor(R.color.color_gray_9BA5BB))
            rl_format.background = (mContext!!.resources.getDrawable(R.drawable.bg_white_f0f2f6_7radius_shape))
        }
    }


}
