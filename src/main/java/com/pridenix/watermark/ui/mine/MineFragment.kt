/*
 * Shows the user's account page, choosing on every resume between a logged-in panel and a login
 * button from the user stored in SharedPreferencesUtils. When a user is stored, it asks the server
 * whether that user's id and token still hold, and fills in name, id, free saves and membership
 * only after the server confirms. The customer-service number starts from a built-in default and
 * is replaced when getKefuQQ answers, so a contact tap before then uses the default. Taps on the
 * rows open web pages, the app's store page, the contact chat, settings or the login screen
 * through ActivityManager.
 */
package com.pridenix.watermark.ui.mine

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.pridenix.watermark.R
import com.pridenix.watermark.network.https.HttpsManager
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.ui.WebActivity
import com.pridenix.watermark.ui.base.BaseFragment
import com.pridenix.watermark.ui.login.LoginActivity
import com.pridenix.watermark.ui.model.CommonModel
import com.pridenix.watermark.ui.model.KefuQQModel
import com.pridenix.watermark.ui.model.UserBean
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.SharedPreferencesUtils
import com.pridenix.watermark.utils.TimeUtils

class MineFragment : BaseFragment() {
    /**
     * Read only when the contact row is tapped; getKefuQQ overwrites it on success.
     */
    private var mKefuQQ = 3434547392L
    private val LOGIN_CODE = 100

    override fun getLayoutResId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * Only the contact number is fetched here; login state is refreshed in onResume instead, so it
     * follows changes made on other screens.
     */
    override fun initData() {
        getKefuQQ()
    }

    override fun init() {
        super.init()
        initViewsWithClick(
            R.id.ll_mine_agreement,
            R.id.ll_mine_privacy,
            R.id.ll_mine_eval,
            R.id.ll_mine_contact,
            R.id.ll_mine_settings,
            R.id.tv_mine_vipTime,
            R.id.btn_login
        )
    }

    /**
     * This runs on every return to the fragment, so returning from the login or settings screen
     * updates the panel from whatever user is now stored.
     */
    override fun onResume() {
        super.onResume()
        if (SharedPreferencesUtils.userBean != null) {
            requireView().findViewById<RelativeLayout>(R.id.rl_mine_loggedIn).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.btn_login).visibility = View.GONE
            // The panel is shown at once from local data, but checkLogin may hide it again if the
            // server rejects the stored token.
            checkLogin()
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_mine_loggedIn).visibility =
                View.GONE
            requireView().findViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
        }
    }

    /**
     * Sends the stored id and token; code 200 keeps the panel and fills it, and any other code
     * swaps to the login button, while a failed request only logs and leaves what onResume set.
     */
    private fun checkLogin() {
        HttpsManager.checkLogin(SharedPreferencesUtils.userBean.id,
            SharedPreferencesUtils.userBean.token,
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {
                    // The listener passes an untyped result, which is cast to the model this
                    // request returns.
                    val model = resultObj as CommonModel
                    if (model.code == 200) {
                        requireView().findViewById<RelativeLayout>(R.id.rl_mine_loggedIn).visibility =
                            View.VISIBLE
                        requireView().findViewById<Button>(R.id.btn_login).visibility = View.GONE
                        initUserInfo(SharedPreferencesUtils.userBean)
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.rl_mine_loggedIn).visibility =
                            View.GONE
                        requireView().findViewById<Button>(R.id.btn_login).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG", reasonObj.toString())
                }
            })
    }

    override fun onViewClick(view: View?) {
        when (view!!.id) {
            R.id.btn_login -> {
                // Nothing is refreshed here; when the login screen closes, onResume re-reads the
                // stored user.
                ActivityManager.go2Activity(activity, LoginActivity::class.java, LOGIN_CODE)
            }

            R.id.ll_mine_agreement -> {
                val bundle = Bundle()
                bundle.putString("url", "https://m.videoservice.example/mobile/video/xieyi.html")
                ActivityManager.go2Activity(activity, WebActivity::class.java, bundle)
            }

            R.id.ll_mine_privacy -> {
                val bundle = Bundle()
                bundle.putString("url", "https://m.videoservice.example/mobile/video/yinsi.html")
                ActivityManager.go2Activity(activity, WebActivity::class.java, bundle)
            }

            R.id.ll_mine_eval -> {
                // Opens the store listing for the app's own package name.
                ActivityManager.launchAppDetail("com.pridenix.watermark", "")
            }

            R.id.ll_mine_contact -> {
                ActivityManager.go2QQ(mKefuQQ)
            }

            R.id.ll_mine_settings -> {
                ActivityManager.go2Activity(activity, SettingsActivity::class.java)
            }

            R.id.tv_mine_vipTime -> {
                // The purchase page takes the user id in its query, so the tap does nothing while
                // no user is stored.
                if (SharedPreferencesUtils.userBean != null) {
                    val bundle = Bundle()
                    bundle.putString(
                        "url",
                        "https://m.videoservice.example/video/purchase?appid=1&version_id=100&qd=pridenix&useri_id=" + SharedPreferencesUtils.userBean.id + "&from_fun=0"
                    )
                    ActivityManager.go2Activity(activity, WebActivity::class.java, bundle)
                }
            }
        }
    }

    private fun getKefuQQ() {
        HttpsManager.getKefuQQ(
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {
                    val model = resultObj as KefuQQModel
                    // From here on, contact taps use the number from the server instead of the
                    // default.
                    mKefuQQ = model.info!!.qq
                }

                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG", reasonObj.toString())
                }
            }
        )
    }

    /**
     * Fills the panel from the stored user, not from the check response; membership is shown only
     * when vip_remaining_time is above zero.
     */
    private fun initUserInfo(userBean: UserBean) {
        requireView().findViewById<TextView>(R.id.tv_mine_phone).text = userBean.username
        requireView().findViewById<TextView>(R.id.tv_mine_userid).text = "ID：" + userBean.id
        requireView().findViewById<TextView>(R.id.tv_mine_freeTimes).text =
            "剩余保存次数：" + userBean.free_times
        if (userBean.vip_remaining_time > 0) {
            requireView().findViewById<ImageView>(R.id.iv_topup).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_mine_vipTime).visibility = View.VISIBLE
            // vip_remaining_time is treated as seconds and multiplied by 1000 for the millisecond
            // stamp; for example 1,000 becomes 1,000,000 before formatting as year.month.day.
            requireView().findViewById<TextView>(R.id.tv_mine_vipTime).text =
                "会员到期时间：" + TimeUtils.stampToDate(
        userBean.vip_remaining_time * 1000L, "yyyy.MM.dd")
            requireView().findViewById<ImageView>(R.id.iv_mine_vip)
                .setImageResource(R.mipmap.icon_vip_highlight)
        } else {
            // Zero or a negative value counts as no membership: the top-up icon returns, the
            // expiry line is hidden and the plain icon is used.
            requireView().findViewById<ImageView>(R.id.iv_topup).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_mine_vipTime).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_mine_vip)
                .setImageResource(R.mipmap.icon_vip_normal)
        }
    }
}
