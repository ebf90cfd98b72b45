package com.pridenix.watermark.ui.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives the strip's first item the padding on its left and the last (of count) on its right.
 */
class SpacesItemDecoration(private val padding: Int, private val count: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position == 0) padding else 0
        outRect.right = if (position == count - 1) padding else 0
    }
}
