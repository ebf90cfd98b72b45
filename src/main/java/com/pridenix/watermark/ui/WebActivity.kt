/*
 * Shows a web page in AgentWeb inside the layout's ll_root container, loading the address passed
 * in the intent's "url" extra. initData stores that address and init builds the AgentWeb instance
 * that opens it, so url must be assigned before initAgentWeb runs or the lateinit read throws. Key
 * presses and the pause, resume and destroy callbacks are then forwarded to that one instance.
 */
package com.pridenix.watermark.ui

import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.pridenix.watermark.R
import com.pridenix.watermark.ui.base.BaseActivity

class WebActivity : BaseActivity() {

    private lateinit var mAgentWeb: AgentWeb
    private lateinit var url: String

    override fun getLayoutResId() = R.layout.activity_web

    override fun initData() {
        // Throws if the intent has no extras or carries no "url" string.
        url = intent.extras!!.getString("url")!!
    }

    override fun init() {
        super.init()
        initAgentWeb()
    }

    override fun onViewClick(view: View?) {

    }

    private fun initAgentWeb() {
        // Both -1 sizes are MATCH_PARENT, so the web view fills ll_root; the two client fields
        // below are already set here because property initializers run at construction, before
        // init.
        mAgentWeb = AgentWeb.with(this)//传入Activity or Fragment
            .setAgentWebParent(
                findViewById(R.id.ll_root),
                LinearLayout.LayoutParams(-1, -1)
            )//传入AgentWeb 的父控件
            .useDefaultIndicator()// 使用默认进度条
            .setWebChromeClient(mWebChromeClient) // setWebChromeClient
            .setWebViewClient(mWebViewClient)// WebViewClient
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1) //错误设置
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK) // 严格模式
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK) // 打开其他端的策略
            .interceptUnkownUrl() //  拦截找不到相关页面的Url
            .createAgentWeb()
            .ready()
            .go(url)
    }

    private val mWebViewClient: WebViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        }
    }

    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {}
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When AgentWeb consumes the key, the activity's own handling, such as finishing on back,
        // is skipped.
        return if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            true
        } else super.onKeyDown(keyCode, event)

    }

    override fun onPause() {
        // Each lifecycle event is passed on so the web view pauses, resumes and is torn down
        // together with the activity.
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()

    }

    override fun onResume() {
        mAgentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        mAgentWeb.webLifeCycle.onDestroy()
        super.onDestroy()
    }
}
