/*
 * Shows the dialog_prompt layout in a centered, full-width dialog with the dialog style. Tapping
 * tv_prompt_done dismisses it, and HomeFragment opens it from its get-URL link.
 */
package com.pridenix.watermark.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.pridenix.watermark.R

class PromptDialog @JvmOverloads constructor(context:Context,themeResId: Int=0):Dialog(context,R.style.dialog) {
    init {
        setContentView(R.layout.dialog_prompt)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_prompt_done).setOnClickListener {
            dismiss()
        }
    }
}
