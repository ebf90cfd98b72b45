package com.pridenix.watermark.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.pridenix.watermark.utils.Tools

/**
 * The fragment twin of BaseActivity: the view comes from getLayoutResId(), then initData() and
 * init() run once it exists, and registered clicks go to onViewClick with quick repeats dropped.
 */
abstract class BaseFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs after initData so it can use data prepared there.
        initData()
        init()
    }

    open fun init() {}
    abstract fun getLayoutResId(): Int
    abstract fun initData()
    abstract fun onViewClick(v: View?)

    open fun initViewsWithClick(vararg viewIds: Int) {
        for (i in viewIds) {
            requireView().findViewById<View>(i).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        if (Tools.isFastClick()) {
            return
        }
        onViewClick(v)
    }
}
