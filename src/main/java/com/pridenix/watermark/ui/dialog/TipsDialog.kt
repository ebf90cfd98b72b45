/*
 * Presents a centered two-button dialog whose title, body and button labels are filled in by
 * callers. Each button's tap is forwarded, with the dialog itself, to a listener interface, so the
 * caller decides whether to dismiss or cancel. Callers set the text with setData and attach
 * listeners with setOnCancelListener and setOnComfirmListener before showing.
 */
package com.pridenix.watermark.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.pridenix.watermark.R

class TipsDialog @JvmOverloads constructor(context: Context, themeResId:Int=0):Dialog(context,R.style.dialog) {
    /**
     * Both lateinit listeners must be set before the matching button is tapped, or the click
     * throws an uninitialized-property error.
     */
    private lateinit var mCancelListener:IOnCancelListener
    private lateinit var mConfirmListener:IOnComfirmListener

    init {
        setContentView(R.layout.dialog_tips)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_dialog_cancel).setOnClickListener {
            mCancelListener.onClick(this)
        }
        findViewById<TextView>(R.id.tv_dialog_confirm).setOnClickListener {
            mConfirmListener.onClick(this)
        }
    }

    fun setData(title:String,content:String){
        findViewById<TextView>(R.id.tv_dialog_title).text=title
        findViewById<TextView>(R.id.tv_dialog_content).text=content
    }

    fun setOnCancelListener(txt: String, cancelListener: IOnCancelListener){
        findViewById<TextView>(R.id.tv_dialog_cancel).text=txt
        mCancelListener=cancelListener
    }

    fun setOnComfirmListener(txt: String,comfirmListener: IOnComfirmListener){
        findViewById<TextView>(R.id.tv_dialog_confirm).text=txt
        mConfirmListener=comfirmListener
    }

    interface IOnCancelListener{
        fun onClick(dialog:Dialog)
    }

    interface IOnComfirmListener{
        fun onClick(dialog:Dialog)
    }
}
