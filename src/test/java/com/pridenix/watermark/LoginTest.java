package com.pridenix.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pridenix.watermark.ui.WebActivity;
import com.pridenix.watermark.ui.login.LoginActivity;
import com.pridenix.watermark.utils.SharedPreferencesUtils;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Screens {
    @Test
    public void phoneIsCheckedThenTheCodeIsSentFilledInAndCountedDown() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.edt_login_username);
        TextView getCode = login.findViewById(R.id.tv_login_getsmscode);
        EditText code = login.findViewById(R.id.edt_login_code);
        // Clicking with an empty phone field only shows a toast and sends nothing.
        click(getCode);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // This number has the right length but is rejected. The 138 numbers used below are
        // accepted.
        phone.setText("12800000000");
        click(getCode);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000002");
        click(getCode);
        // The request runs in the background, so the test waits until the code field holds 6
        // digits.
        TestServer.waitFor(() -> code.length() == 6);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // Once the code is sent, the button counts down from 60 and stays disabled.
        assertEquals("已发送（60）", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        // Moving the main looper's clock forward 60 s lets the countdown run out, and the button
        // returns to its first text and becomes enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
    }

    @Test
    public void loginNeedsTheRightCodeAndTheAgreementThenStoresTheUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = login.findViewById(R.id.edt_login_code);
        ((EditText) login.findViewById(R.id.edt_login_username)).setText("13800000003");
        // With no code entered, login stops at a toast before any request is made.
        click(login.findViewById(R.id.btn_login_login));
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        click(login.findViewById(R.id.tv_login_getsmscode));
        TestServer.waitFor(() -> code.length() == 6);
        String sent = code.getText().toString();
        // A correct code is still refused while the agreement box is unchecked.
        click(login.findViewById(R.id.btn_login_login));
        assertEquals("请求阅读并同意《用户协议》和《隐私协议》", ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.cb_login_checked)).setChecked(true);
        // This always gives a code different from the one sent. If the code sent was 123456, it
        // uses 654321; otherwise it uses 123456.
        code.setText(sent.equals("123456") ? "654321" : "123456");
        click(login.findViewById(R.id.btn_login_login));
        TestServer.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refused code keeps the screen open and stores no user.
        assertNull(SharedPreferencesUtils.getUserBean());

        code.setText(sent);
        click(login.findViewById(R.id.btn_login_login));
        // A correct code finishes the screen, so the test waits for that before checking the toast
        // and the stored user.
        TestServer.waitFor(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000003", SharedPreferencesUtils.getUserBean().getUsername());
    }

    @Test
    public void withNoNetworkTheCodeRequestSaysWhy() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_username)).setText("13800000009");
        int closed;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening on it,
        // so a connection there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        proxyTo(closed);
        click(login.findViewById(R.id.tv_login_getsmscode));
        TestServer.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to connect"));
        // After the failure the button is still enabled, which shows the countdown never started.
        assertTrue(login.findViewById(R.id.tv_login_getsmscode).isEnabled());
    }

    @Test
    public void theAgreementLinksOpenTheWebScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CheckBox agree = login.findViewById(R.id.cb_login_checked);
        Spanned text = (Spanned) agree.getText();
        // The spans come back in text order, so the first is the user agreement and the second is
        // the privacy policy.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(agree);
        assertWeb("http://m.watermark-app.example/mobile/video/xieyi.html", nextStarted());
        links[1].onClick(agree);
        assertWeb("http://m.watermark-app.example/mobile/video/yinsi.html", nextStarted());
    }

    /**
     * Checks that the intent opens WebActivity with the given address in its "url" extra.
     */
    private static void assertWeb(String url, Intent intent) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }
}
