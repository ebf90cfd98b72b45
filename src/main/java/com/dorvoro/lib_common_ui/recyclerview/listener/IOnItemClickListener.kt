/*
 * Callback pair for taps on a RecyclerView item; the long-click one returns a Boolean.
 */
package com.dorvoro.lib_common_ui.recyclerview.listener

import android.view.View
import androidx.recyclerview.widget.RecyclerView

interface IOnItemClickListener {
    fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int)
    fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean
}
