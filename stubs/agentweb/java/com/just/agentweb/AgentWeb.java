/*
 * A small stand-in for the AgentWeb library (com.just.agentweb), which no registry reachable here
 * serves. It keeps only what WebActivity calls: the builder chain puts a WebView (with an optional
 * thin progress bar) into the given parent, hands the clients on, loads the URL; back goes back in
 * the page history; the main frame's error layout is shown over the page when loading fails.
 */
package com.just.agentweb;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public final class AgentWeb {

    /** Accepted for the builder chain; the stand-in applies no extra checks. */
    public enum SecurityType {
        DEFAULT_CHECK, STRICT_CHECK
    }

    private final Activity mActivity;
    private final FrameLayout mContainer;
    private final WebView mWebView;
    private final ProgressBar mIndicator;
    private final int mErrorLayoutId;
    private final int mErrorClickId;
    private final WebLifeCycle mWebLifeCycle;
    private View mErrorView;

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    private AgentWeb(AgentBuilder builder) {
        mActivity = builder.mActivity;
        mErrorLayoutId = builder.mErrorLayoutId;
        mErrorClickId = builder.mErrorClickId;

        mContainer = new FrameLayout(mActivity);
        mWebView = new WebView(mActivity);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mContainer.addView(mWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (builder.mUseIndicator) {
            mIndicator = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
            mIndicator.setMax(100);
            int height = (int) (3 * mActivity.getResources().getDisplayMetrics().density);
            mContainer.addView(mIndicator, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        } else {
            mIndicator = null;
        }

        mWebView.setWebViewClient(new DefaultWebClient(this, builder.mWebViewClient, builder.mInterceptUnknownUrl));
        mWebView.setWebChromeClient(new IndicatorChromeClient(builder.mWebChromeClient));

        if (builder.mLayoutParams != null) {
            builder.mParent.addView(mContainer, builder.mLayoutParams);
        } else {
            builder.mParent.addView(mContainer);
        }
        mWebLifeCycle = new WebLifeCycle(mWebView);
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        hideErrorView();
        mWebView.loadUrl(url);
        return this;
    }

    /**
     * Back goes back in the page history when it can; returns whether the key was used.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public WebLifeCycle getWebLifeCycle() {
        return mWebLifeCycle;
    }

    /**
     * Called by DefaultWebClient when the main frame fails: the error layout covers the page, and
     * a tap on it (or on its view clickId, when not -1) loads the page again.
     */
    void onMainFrameError() {
        if (mErrorLayoutId == 0) {
            return;
        }
        if (mErrorView == null) {
            mErrorView = LayoutInflater.from(mActivity).inflate(mErrorLayoutId, mContainer, false);
            mContainer.addView(mErrorView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View clickView = mErrorClickId == -1 ? mErrorView : mErrorView.findViewById(mErrorClickId);
            if (clickView != null) {
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideErrorView();
                        mWebView.reload();
                    }
                });
            }
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the indicator with the page's progress and hands every call on to the app's client.
     */
    private final class IndicatorChromeClient extends android.webkit.WebChromeClient {
        private final android.webkit.WebChromeClient mDelegate;

        IndicatorChromeClient(android.webkit.WebChromeClient delegate) {
            mDelegate = delegate != null ? delegate : new android.webkit.WebChromeClient();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mIndicator != null) {
                mIndicator.setProgress(newProgress);
                mIndicator.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
            mDelegate.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            mDelegate.onReceivedTitle(view, title);
        }
    }

    public static final class AgentBuilder {
        private final Activity mActivity;
        private ViewGroup mParent;
        private ViewGroup.LayoutParams mLayoutParams;
        private boolean mUseIndicator;
        private android.webkit.WebChromeClient mWebChromeClient;
        private android.webkit.WebViewClient mWebViewClient;
        private int mErrorLayoutId;
        private int mErrorClickId = -1;
        private boolean mInterceptUnknownUrl;

        AgentBuilder(Activity activity) {
            mActivity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            mParent = parent;
            mLayoutParams = layoutParams;
            return this;
        }

        public AgentBuilder useDefaultIndicator() {
            mUseIndicator = true;
            return this;
        }

        public AgentBuilder setWebChromeClient(android.webkit.WebChromeClient webChromeClient) {
            mWebChromeClient = webChromeClient;
            return this;
        }

        public AgentBuilder setWebViewClient(android.webkit.WebViewClient webViewClient) {
            mWebViewClient = webViewClient;
            return this;
        }

        public AgentBuilder setMainFrameErrorView(int layoutId, int clickId) {
            mErrorLayoutId = layoutId;
            mErrorClickId = clickId;
            return this;
        }

        /** Accepted for the builder chain; the stand-in applies no extra checks. */
        public AgentBuilder setSecurityType(SecurityType securityType) {
            return this;
        }

        /** Accepted for the builder chain; the stand-in never opens other apps. */
        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        /** URLs whose scheme the WebView can't load (other apps' links) are not loaded. */
        public AgentBuilder interceptUnkownUrl() {
            mInterceptUnknownUrl = true;
            return this;
        }

        public AgentWeb createAgentWeb() {
            if (mParent == null) {
                throw new IllegalStateException("setAgentWebParent was not called");
            }
            return new AgentWeb(this);
        }
    }
}
