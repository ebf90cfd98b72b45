/*
 * Main screen: a three-page ViewPager with a radio-button tab bar, kept in sync in both
 * directions, plus a press-back-twice exit. Checking a tab bolds its label, unbolds the other two
 * and scrolls the pager to the matching page. Selecting a page, whether by swiping or by a tab,
 * checks the radio group's child at that page index. This works only if the group's children are
 * ordered left, center, right.
 */
package com.pridenix.watermark.ui

import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.pridenix.watermark.R
import com.pridenix.watermark.ui.adapter.ViewPagerAdapter
import com.pridenix.watermark.ui.base.BaseActivity
import com.pridenix.watermark.ui.base.BaseFragment
import com.pridenix.watermark.ui.home.HomeFragment
import com.pridenix.watermark.ui.mine.MineFragment
import com.pridenix.watermark.ui.videoclip.VideoClipFragment
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.SharedPreferencesUtils
import com.pridenix.watermark.utils.Tools
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : BaseActivity() {

    //再点一次返回键退出
    private var lastBackTime: Long = 0

    /**
     * The views are looked up on first access, so they must not be read before the layout has been
     * set.
     */
    private val vp_main by lazy { findViewById<ViewPager>(R.id.vp_main) }
    private val rg_tab by lazy { findViewById<RadioGroup>(R.id.rg_tab) }
    private val rb_tab_left by lazy { findViewById<RadioButton>(R.id.rb_tab_left) }
    private val rb_tab_center by lazy { findViewById<RadioButton>(R.id.rb_tab_center) }
    private val rb_tab_right by lazy { findViewById<RadioButton>(R.id.rb_tab_right) }

    override fun init() {
        super.init()
        val fragments = listOf<BaseFragment>(VideoClipFragment(), HomeFragment(), MineFragment())
        vp_main.adapter = ViewPagerAdapter(supportFragmentManager, 0, fragments)
        // Opens on the middle page. Its label is bolded by hand because the checked-change
        // listener is attached only afterwards.
        vp_main.currentItem = 1
        rb_tab_center.paint.isFakeBoldText = true
        // Page indices 0, 1 and 2 match the left, center and right tabs and the order of the
        // fragments list.
        rg_tab.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_tab_center -> {
                    rb_tab_center.paint.isFakeBoldText = true
                    rb_tab_left.paint.isFakeBoldText = false
                    rb_tab_right.paint.isFakeBoldText = false
                    vp_main.setCurrentItem(1, true)
                }
                R.id.rb_tab_right -> {
                    rb_tab_right.paint.isFakeBoldText = true
                    rb_tab_center.paint.isFakeBoldText = false
                    rb_tab_left.paint.isFakeBoldText = false
                    vp_main.setCurrentItem(2, true)
                }
                R.id.rb_tab_left -> {
                    rb_tab_left.paint.isFakeBoldText = true
                    rb_tab_right.paint.isFakeBoldText = false
                    rb_tab_center.paint.isFakeBoldText = false
                    vp_main.setCurrentItem(0, true)
                }
            }
        }
        vp_main.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Checking the child fires the tab listener above, which asks for the page that is
                // already shown.
                rg_tab.check(rg_tab.getChildAt(position).id)
            }
        })
    }

    override fun initData() {
    }

    override fun onViewClick(view: View?) {
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is always consumed here, so the default back handling never runs for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp()
            return true
        }
        // Every other key gets the default handling.
        return super.onKeyDown(keyCode, event)
    }

    private fun exitApp() {
        val currentBackTime = System.currentTimeMillis()
        // Example: lastBackTime 0, a press at 10000 ms shows the toast and stores 10000. A press
        // at 11500 ms gives a difference of 1500, under 2000, so the app exits. A press at 12500
        // ms instead gives 2500, which shows the toast again.
        if (currentBackTime - lastBackTime >= 2000) {
            Tools.showToast("再按一次返回键退出")
            lastBackTime = currentBackTime
        } else {
            //退出前记录当天日期
            SharedPreferencesUtils.lastTime = SimpleDateFormat("yyyy-MM-dd").format(Date())
            // Closes every activity that ActivityManager tracks, rather than only this one.
            ActivityManager.removeAllActivity()
        }
    }

}
