/*
 * Robolectric test of the main screen. It checks that the tab buttons and the ViewPager follow
 * each other in both directions, and that the first back press only shows a toast while a second
 * one finishes the screen.
 */
package com.pridenix.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.pridenix.watermark.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Screens {
    @Test
    public void tabsAndPagesMoveTogetherAndBackTwiceWithinTwoSecondsExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pages = main.findViewById(R.id.vp_main);
        RadioGroup tabs = main.findViewById(R.id.rg_tab);
        // The screen opens on the middle page (index 1) with the centre tab checked.
        assertEquals(1, pages.getCurrentItem());
        assertEquals(R.id.rb_tab_center, tabs.getCheckedRadioButtonId());
        main.findViewById(R.id.rb_tab_right).performClick();
        assertEquals(2, pages.getCurrentItem());
        main.findViewById(R.id.rb_tab_left).performClick();
        assertEquals(0, pages.getCurrentItem());
        // Changing the page directly, as a swipe does, must also check the matching tab.
        pages.setCurrentItem(2);   // a swipe
        assertEquals(R.id.rb_tab_right, tabs.getCheckedRadioButtonId());

        back(main);
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press comes right after the first, well inside the two-second window, so the
        // screen finishes.
        back(main);
        assertTrue(main.isFinishing());
    }
}
