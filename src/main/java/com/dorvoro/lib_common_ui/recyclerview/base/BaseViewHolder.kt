package com.dorvoro.lib_common_ui.recyclerview.base

import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A holder that finds the item's views by id once and keeps them.
 */
class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val mViews = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(viewId: Int): T {
        var view = mViews.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
            mViews.put(viewId, view)
        }
        return view as T
    }
}
