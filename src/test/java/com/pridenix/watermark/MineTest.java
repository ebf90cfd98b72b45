package com.pridenix.watermark;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pridenix.watermark.ui.MainActivity;
import com.pridenix.watermark.ui.WebActivity;
import com.pridenix.watermark.ui.login.LoginActivity;
import com.pridenix.watermark.ui.mine.SettingsActivity;
import com.pridenix.watermark.ui.model.UserBean;
import com.pridenix.watermark.utils.SharedPreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MineTest extends Screens {
    /**
     * Builds the main screen and switches to the third tab, where the page lives.
     */
    private static MainActivity minePage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_tab_right).performClick();
        return main;
    }

    @Test
    public void loggedOutShowsLoginButtonAndEntriesOpenTheirPages() throws Exception {
        MainActivity main = minePage();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_mine_loggedIn).getVisibility());
        click(main.findViewById(R.id.btn_login));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(main.findViewById(R.id.ll_mine_agreement));
        assertEquals("https://m.videoservice.example/mobile/video/xieyi.html", web(nextStarted()));
        click(main.findViewById(R.id.ll_mine_privacy));
        assertEquals("https://m.videoservice.example/mobile/video/yinsi.html", web(nextStarted()));
        click(main.findViewById(R.id.ll_mine_eval));
        // The rating entry opens a store link for this app's own package.
        assertEquals("market://details?id=com.pridenix.watermark", nextStarted().getDataString());
        // The chat number comes from the network, so the test waits for it before clicking the
        // contact entry.
        waitForNetwork();   // getKefuQQ answered
        click(main.findViewById(R.id.ll_mine_contact));
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=" + ApiServer.KEFU_QQ + "&version=1",
                nextStarted().getDataString());
        click(main.findViewById(R.id.ll_mine_settings));
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedInShowsTheUserFreeSavesAndVipExpiryWhichOpensTheVipPage() throws Exception {
        // The expiry is in seconds since the epoch, which is why it is multiplied by 1000 for Date
        // below.
        long vipUntil = 2_000_000_000L;
        ApiServer.grantVip("13800000004", vipUntil);
        ApiServer.grantFreeTimes("13800000004", 3);
        logIn("13800000004");
        int id = SharedPreferencesUtils.getUserBean().getId();
        MainActivity main = minePage();
        TextView phone = main.findViewById(R.id.tv_mine_phone);
        // The page fills in the user from a background request, so the test waits until the phone
        // number is shown.
        TestServer.waitFor(() -> phone.getText().toString().equals("13800000004"));
        assertEquals(View.GONE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals("ID：" + id, text(main, R.id.tv_mine_userid));
        assertEquals("剩余保存次数：3", text(main, R.id.tv_mine_freeTimes));
        // The expected date uses the default time zone and the same yyyy.MM.dd pattern as the
        // page.
        assertEquals("会员到期时间：" + new SimpleDateFormat("yyyy.MM.dd").format(new Date(vipUntil * 1000)),
                text(main, R.id.tv_mine_vipTime));
        assertEquals(View.GONE, main.findViewById(R.id.iv_topup).getVisibility());
        click(main.findViewById(R.id.tv_mine_vipTime));
        // The purchase page address carries the stored user's ID.
        assertEquals("https://m.videoservice.example/video/purchase?appid=1&version_id=100&qd=pridenix&useri_id="
                + id + "&from_fun=0", web(nextStarted()));
    }

    @Test
    public void aSessionTheServerRefusesShowsTheLoginButton() throws Exception {
        // A stored user whose token the server does not accept.
        SharedPreferencesUtils.setUserBean(new UserBean(1, "13800000005", "stale", 0, 0, 0));
        MainActivity main = minePage();
        // Once the server's answer arrives, the page hides the logged-in block and shows the login
        // button again.
        waitForNetwork();
        assertEquals(View.GONE, main.findViewById(R.id.rl_mine_loggedIn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
    }

    /**
     * Reads the text of the TextView with the given ID on the main screen.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the intent opens WebActivity and returns its "url" extra for comparison.
     */
    private static String web(Intent intent) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }
}
