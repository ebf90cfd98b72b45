/*
 * Runs a phone-number login screen. Sending a code checks the number, calls HttpsManager.sendSms
 * and, on a 200 reply, fills the code field and starts a 60-second timer that locks the send
 * button. Login repeats the number check, needs a non-empty code and a ticked agreement box, then
 * calls HttpsManager.login and, on a 200 reply, stores the user in SharedPreferencesUtils and
 * closes. countDown and onDestroy share the timer in mTimer: the first sets it, the second cancels
 * and clears it.
 */
package com.pridenix.watermark.ui.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.pridenix.watermark.R
import com.pridenix.watermark.network.exception.OkHttpException
import com.pridenix.watermark.network.https.HttpsManager
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.ui.WebActivity
import com.pridenix.watermark.ui.base.BaseActivity
import com.pridenix.watermark.ui.model.LoginModel
import com.pridenix.watermark.ui.model.SendsmsBean
import com.pridenix.watermark.ui.model.SendsmsModel
import com.pridenix.watermark.ui.model.UserBean
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.SharedPreferencesUtils
import com.pridenix.watermark.utils.Tools

class LoginActivity : BaseActivity() {

    /**
     * Running resend countdown, or null before any code is sent and after onDestroy has cancelled
     * it.
     */
    private var mTimer: CountDownTimer? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }

    override fun init() {
        super.init()
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.txt_login)
        setSpanStr()
        // Only these three ids are dispatched in onViewClick; a click on any other id matches no
        // branch and does nothing.
        initViewsWithClick(R.id.iv_back, R.id.tv_login_getsmscode, R.id.btn_login_login)
    }

    override fun initData() {

    }

    /**
     * Makes two ranges of the tips string clickable, each opening WebActivity with its own page
     * under the "url" key, and uses the result as the checkbox label.
     */
    private fun setSpanStr() {
        val spannableString = SpannableString(resources.getString(R.string.txt_login_tips))
        val agreementSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                var bundle = Bundle()
                bundle.putString("url", "http://m.watermark-app.example/mobile/video/xieyi.html")
                ActivityManager.go2Activity(this@LoginActivity, WebActivity::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true//下划线
                ds.color = resources.getColor(R.color.color_blue_288BFF)
            }
        }
        val privacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                var bundle = Bundle()
                bundle.putString("url", "http://m.watermark-app.example/mobile/video/yinsi.html")
                ActivityManager.go2Activity(this@LoginActivity, WebActivity::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true//下划线
                ds.color = resources.getColor(R.color.color_blue_288BFF)
            }
        }
        // Offsets are character indexes into the tips string with the end exclusive, so 8 to 12
        // covers characters 8 to 11. If that string changes, these ranges must move with it, or
        // they mark the wrong text or throw when they run past its end.
        spannableString.setSpan(agreementSpan, 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(privacySpan, 15, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<CheckBox>(R.id.cb_login_checked).text = spannableString
        // Without LinkMovementMethod the spans still draw, but taps on them never reach their
        // onClick.
        findViewById<CheckBox>(R.id.cb_login_checked).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onViewClick(v: View?) {
        // v must be non-null; the !! throws otherwise.
        when (v!!.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.tv_login_getsmscode -> {
                sendSms()
            }
            R.id.btn_login_login -> {
                login()
            }
        }
    }

    private fun countDown() {
        // A code that arrives after the screen is gone starts no timer that onDestroy missed.
        if (isDestroyed) return
        // Sixty seconds with one-second ticks; each tick shows whole seconds left, so 45300 ms
        // left shows 45.
        mTimer = object : CountDownTimer(60 * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tv_login_getsmscode).setTextColor(resources.getColor(R.color.color_gray_9BA5BB))
                findViewById<TextView>(R.id.tv_login_getsmscode).background = resources.getDrawable(R.drawable.bg_trans_1stroke_15radius_shape)
                // Disabling the view blocks another send request until onFinish enables it again.
                findViewById<TextView>(R.id.tv_login_getsmscode).isEnabled = false
                findViewById<TextView>(R.id.tv_login_getsmscode).text = "已发送（${millisUntilFinished / 1000}）"
            }

            // Puts back the white text, blue background, enabled state and original label that
            // onTick replaced.
            override fun onFinish() {
                findViewById<TextView>(R.id.tv_login_getsmscode).setTextColor(resources.getColor(R.color.color_white))
                findViewById<TextView>(R.id.tv_login_getsmscode).background = resources.getDrawable(R.drawable.btn_blue_30a0ff_20radius_shape)
                findViewById<TextView>(R.id.tv_login_getsmscode).isEnabled = true
                findViewById<TextView>(R.id.tv_login_getsmscode).text = resources.getString(R.string.txt_login_getsmscode)
            }

        }.start()
    }

    /**
     * Both checks run before any request, so an empty or malformed number never reaches
     * HttpsManager.
     */
    private fun sendSms() {
        var mobile = findViewById<EditText>(R.id.edt_login_username).text.toString().trim()
        if (TextUtils.isEmpty(mobile)) {
            Tools.showToast("请输入手机号")
            return
        }
        if (!Tools.isMobileNo(mobile)) {
            Tools.showToast("请输入正确的手机号")
            return
        }
        HttpsManager.sendSms(mobile, object : IDisponseDataListener{
            override fun onSuccess(resultObj: Any?) {
                // The cast throws if the listener hands back anything but a SendsmsModel. The
                // server message is shown for every code, but only 200 fills the code field and
                // starts the countdown.
                var bean = resultObj as SendsmsModel
                Tools.showToast(bean.msg)
                if (bean.code == 200) {
                    var info = bean.info as SendsmsBean
                    findViewById<EditText>(R.id.edt_login_code).setText(info.code.toString())
                    countDown()//开始计时
                }
            }

            override fun onFailure(reasonObj: Any?) {
                // Failures must arrive as OkHttpException with a String msg, or these casts throw.
                var exception = reasonObj as OkHttpException
                Tools.showToast(exception.msg as String)
            }

        })
    }

    /**
     * Checks run in order: number present, number valid, code present, box ticked. The first one
     * that fails shows its toast and stops, so no request is sent.
     */
    private fun login() {
        var mobile = findViewById<EditText>(R.id.edt_login_username).text.toString().trim()
        var code = findViewById<EditText>(R.id.edt_login_code).text.toString().trim()
        if (TextUtils.isEmpty(mobile)) {
            Tools.showToast("请输入手机号")
            return
        }
        if (!Tools.isMobileNo(mobile)) {
            Tools.showToast("请输入正确的手机号")
            return
        }
        if (TextUtils.isEmpty(code)) {
            Tools.showToast("请输入验证码")
            return
        }
        if (!findViewById<CheckBox>(R.id.cb_login_checked).isChecked) {
            Tools.showToast("请求阅读并同意《用户协议》和《隐私协议》")
            return
        }
        HttpsManager.login(mobile, code, 1, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                var bean = resultObj as LoginModel
                Tools.showToast(bean.msg)
                // Only a 200 reply stores the user and closes the screen; any other code leaves
                // the screen open with the server message shown.
                if (bean.code == 200) {
                    var info = bean.info as UserBean
                    SharedPreferencesUtils.userBean = info//保存登录信息
                    finish()
                }
            }

            override fun onFailure(reasonObj: Any?) {
                // Same cast rule as in sendSms: anything other than an OkHttpException with a
                // String msg throws here.
                var exception = reasonObj as OkHttpException
                Tools.showToast(exception.msg as String)
            }

        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later ticks from touching the views of a destroyed activity. The
        // isDestroyed guard in countDown keeps a late reply from starting a timer after this has
        // run.
        if (null != mTimer) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

}
