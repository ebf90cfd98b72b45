/*
 * Binds a list of T to rows inflated from one layout. onCreateViewHolder inflates mLayoutId and
 * wires click and long click on the row, onBindViewHolder hands the item at that position to the
 * subclass's convert, and getItemCount follows mDatas. The listener is read only when a tap
 * happens, so it can be set before or after rows exist.
 */
package com.dorvoro.lib_common_ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.lib_common_ui.recyclerview.base.BaseViewHolder
import com.dorvoro.lib_common_ui.recyclerview.listener.IOnItemClickListener

/**
 * A list adapter with one item layout: subclasses fill each item in convert, and taps go to the
 * listener set with setOnItemClickListener.
 */
abstract class CommonAdapter<T>(context: Context?, layoutId: Int?, datas: List<T>?) :
    RecyclerView.Adapter<BaseViewHolder>() {
    protected var mContext: Context? = context
    protected var mLayoutId: Int = layoutId ?: 0
    /**
     * A null list is kept as an empty one, so getItemCount returns 0.
     */
    protected var mDatas: List<T> = datas ?: ArrayList()
    private var mOnItemClickListener: IOnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(mLayoutId, parent, false)
        val holder = BaseViewHolder(itemView)
        itemView.setOnClickListener { v ->
            val position = holder.adapterPosition
            // The position is read at tap time rather than captured here because the holder is
            // reused for other rows; NO_POSITION (row removed or layout pending) drops the tap.
            if (position != RecyclerView.NO_POSITION) {
                mOnItemClickListener?.onItemClick(v, holder, position)
            }
        }
        itemView.setOnLongClickListener { v ->
            val position = holder.adapterPosition
            // Without a listener this returns false, so the long press is not consumed.
            position != RecyclerView.NO_POSITION &&
                    (mOnItemClickListener?.onItemLongClick(v, holder, position) ?: false)
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        convert(holder, mDatas[position], position)
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    abstract fun convert(holder: BaseViewHolder?, t: T, position: Int)

    fun setOnItemClickListener(onItemClickListener: IOnItemClickListener?) {
        mOnItemClickListener = onItemClickListener
    }
}
