/*
 * Serves a ViewPager from a fixed list of fragments: the page count is the list size and page n is
 * the nth fragment.
 */
package com.pridenix.watermark.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.pridenix.watermark.ui.base.BaseFragment

class ViewPagerAdapter  : FragmentPagerAdapter {

    private lateinit var mList: List<BaseFragment>

    constructor(fm: FragmentManager, behavior: Int) : super(fm, behavior) {}

    /**
     * Only this constructor sets mList; after the two-argument one, getCount or getItem throws
     * because the lateinit is unset.
     */
    constructor(fm: FragmentManager, behavior: Int, list: List<BaseFragment>) : this(fm, behavior) {
        mList = list
    }

    override fun getCount(): Int {
        return mList.size
    }
    override fun getItem(position: Int): Fragment {
        return mList[position]
    }

}
