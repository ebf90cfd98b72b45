/*
 * A small stand-in for the AgentWeb library (com.just.agentweb), which no registry reachable here
 * serves. The WebView's own client: it hands every call on to the app's WebViewClient, shows the
 * error layout when the main frame fails, and keeps links of other apps' schemes out of the page.
 */
package com.just.agentweb;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class DefaultWebClient extends android.webkit.WebViewClient {

    /** How links to other apps would be opened; accepted by the builder, not used here. */
    public enum OpenOtherPageWays {
        DERECT, ASK, DISALLOW
    }

    private final AgentWeb mAgentWeb;
    private final android.webkit.WebViewClient mDelegate;
    private final boolean mInterceptUnknownUrl;

    DefaultWebClient(AgentWeb agentWeb, android.webkit.WebViewClient delegate, boolean interceptUnknownUrl) {
        mAgentWeb = agentWeb;
        mDelegate = delegate != null ? delegate : new android.webkit.WebViewClient();
        mInterceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (mDelegate.shouldOverrideUrlLoading(view, request)) {
            return true;
        }
        return isUnknownUrl(request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mDelegate.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        return isUnknownUrl(Uri.parse(url));
    }

    private boolean isUnknownUrl(Uri uri) {
        if (!mInterceptUnknownUrl) {
            return false;
        }
        String scheme = uri.getScheme();
        return scheme != null && !scheme.equals("http") && !scheme.equals("https")
                && !scheme.equals("about") && !scheme.equals("data") && !scheme.equals("file")
                && !scheme.equals("javascript");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mDelegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mDelegate.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        mDelegate.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            mAgentWeb.onMainFrameError();
        }
    }

    /** Called instead of the one above before Android 6.0, for the main frame only. */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mDelegate.onReceivedError(view, errorCode, description, failingUrl);
        mAgentWeb.onMainFrameError();
    }
}
