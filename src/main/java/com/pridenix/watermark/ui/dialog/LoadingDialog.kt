/*
 * Builds a centered, full-width progress dialog from the item_progress layout in the dialog style;
 * BaseActivity keeps one instance and shows or dismisses it.
 */
package com.pridenix.watermark.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import com.pridenix.watermark.R

class LoadingDialog @JvmOverloads constructor(context: Context,themeResId:Int= 0):Dialog(context,R.style.dialog) {
    init {
        setContentView(R.layout.item_progress)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
