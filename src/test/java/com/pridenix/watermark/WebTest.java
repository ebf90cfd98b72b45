package com.pridenix.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pridenix.watermark.ui.WebActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest extends Screens {
    private static final String PAGE = "http://share.video.example/v/1.html";

    private static WebActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", PAGE);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static WebView webView(WebActivity web) {
        ViewGroup agentWeb = (ViewGroup) ((ViewGroup) web.findViewById(R.id.ll_root)).getChildAt(0);
        return (WebView) agentWeb.getChildAt(0);
    }

    @Test
    public void loadsTheUrlHandedInAndBackGoesBackInHistoryThenLeaves() {
        WebActivity web = open();
        WebView page = webView(web);
        ShadowWebView engine = shadowOf(page);
        assertEquals(PAGE, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(PAGE);
        engine.pushEntryToHistory("http://share.video.example/v/2.html");   // a link followed
        back(web);
        assertEquals(PAGE, page.getUrl());
        assertFalse(web.isFinishing());
        back(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void aFailedPageShowsTheErrorPage() {
        WebActivity web = open();
        WebView page = webView(web);
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onReceivedError(page, request(PAGE), error());
        ViewGroup agentWeb = (ViewGroup) page.getParent();
        View errorPage = agentWeb.getChildAt(agentWeb.getChildCount() - 1);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        assertEquals("网页加载失败，点击重试", ((TextView) ((ViewGroup) errorPage).getChildAt(0)).getText().toString());
    }

    /** What the WebView engine hands over when the page itself can't be loaded. */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
