/*
 * Drives the home screen: a banner filled from an ad request, a URL field that can be filled from
 * the clipboard, and a submit button that sends the URL for watermark removal. Login state is
 * refreshed from the server on each resume and kept in isLogined. Submit either starts the removal
 * request or shows a login prompt. Results arrive through IDisponseDataListener callbacks, and a
 * successful removal hands the video address to SaveActivity.
 */
package com.pridenix.watermark.ui.home

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pridenix.watermark.R
import com.pridenix.watermark.network.exception.OkHttpException
import com.pridenix.watermark.network.https.HttpsManager
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.ui.adapter.BannerImageAdapter
import com.pridenix.watermark.ui.base.BaseFragment
import com.pridenix.watermark.ui.dialog.PromptDialog
import com.pridenix.watermark.ui.dialog.TipsDialog
import com.pridenix.watermark.ui.login.LoginActivity
import com.pridenix.watermark.ui.model.AdModel
import com.pridenix.watermark.ui.model.CommonModel
import com.pridenix.watermark.ui.model.WaterMarkModel
import com.pridenix.watermark.ui.videoclip.SaveActivity
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.SharedPreferencesUtils
import com.pridenix.watermark.utils.Tools
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

class HomeFragment: BaseFragment() {
    /**
     * Created in initData and shared by init, which hands it to the adapter, and by the ad
     * callback, which appends image URLs to it.
     */
    private var mBannerList:ArrayList<String>?=null
    private var mBannerAdapter:BannerImageAdapter?=null
    /**
     * Holds the clipboard text read in init; both the paste button and the clipboard dialog copy
     * it into the URL field.
     */
    private var pasteClipboard:String?=""
    /**
     * Stays false until a login check succeeds with code 200. Because the check is asynchronous, a
     * tap right after resume sees the previous value.
     */
    private var isLogined = false

    override fun init() {
        super.init()
        val tvGeturl = requireView().findViewById<TextView>(R.id.tv_geturl)
        tvGeturl.paint.isUnderlineText = true

        // mBannerList must already exist from initData, otherwise this !! throws.
        val bannerAdapter = BannerImageAdapter(mBannerList!!)
        mBannerAdapter = bannerAdapter
        val banner = requireView().findViewById<Banner<String, BannerImageAdapter>>(R.id.banner)
        banner.addBannerLifecycleObserver(this)
        banner.setIndicator(CircleIndicator(activity))
        banner.setBannerRound(20f)
        banner.setAdapter(bannerAdapter)
        initViewsWithClick(R.id.btn_paste, R.id.btn_submit, R.id.tv_geturl)

        getBannerImg()

        //获取剪切板文字
        pasteClipboard = Tools.pasteClipboard()
        // The prompt appears only when the clipboard holds non-empty text, each time init runs.
        if (!TextUtils.isEmpty(pasteClipboard)) {
            showClipboardDialog()
        }
    }

    private fun showClipboardDialog() {
        val tipsDialog = TipsDialog(requireActivity())
        tipsDialog.setData("要打开粘贴板中的链接吗？",pasteClipboard!!)
        tipsDialog.setOnCancelListener("取消",object :TipsDialog.IOnCancelListener{
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        tipsDialog.setOnComfirmListener("粘贴",object :TipsDialog.IOnComfirmListener{
            override fun onClick(dialog: Dialog) {
                // Confirming copies the clipboard text into the URL field without submitting it.
                requireView().findViewById<EditText>(R.id.edt_paste_url).setText(pasteClipboard)
                dialog.dismiss()
            }
        })
        tipsDialog.show()
    }

    /**
     * 获取banner图片
     */
    private fun getBannerImg() {
        HttpsManager.getAd(2,object :IDisponseDataListener{
            override fun onSuccess(resultObj: Any?) {
                val adModel = resultObj as AdModel
                // Each ad's image URL is appended before the adapter gets the list again, so a
                // second successful response adds its URLs after the first set.
                for (bean in adModel.info) {
                    mBannerList!!.add(bean.ad_img)
                }
                mBannerAdapter!!.setData(mBannerList!!)
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG",reasonObj.toString())
            }
        })
    }

    override fun initData() {
        mBannerList= ArrayList()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_home
    }

    override fun onResume() {
        super.onResume()
        // With no stored user the flag is cleared at once; otherwise it waits for the server's
        // answer.
        if (SharedPreferencesUtils.userBean!=null) {
            checkLogin()
        }else{
            isLogined = false
        }
    }

    private fun checkLogin() {
        HttpsManager.checkLogin(SharedPreferencesUtils.userBean.id,
            SharedPreferencesUtils.userBean.token,object :IDisponseDataListener{

                override fun onSuccess(resultObj: Any?) {
                    val commonModel = resultObj as CommonModel
                    // Any code other than 200 counts as logged out, while a failed request leaves
                    // the flag unchanged.
                    isLogined = commonModel.code == 200
                }

                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG",reasonObj.toString())
                }
            })
    }

    override fun onViewClick(v: View?) {
        // The when covers the three ids registered in init; any other id does nothing.
        when(v!!.id){
            R.id.btn_paste -> requireView().findViewById<EditText>(R.id.edt_paste_url).setText(pasteClipboard)
            R.id.btn_submit -> {
                if (isLogined) {
                    deWaterMark()
                    // The app-state report is sent right after the removal request starts, without
                    // waiting for its result.
                    HttpsManager.appStates(1,1)
                }else{
                    showTipsDialog()
                }
                }
            R.id.tv_geturl -> showPromptDialog()
        }
    }

    private fun deWaterMark() {
        val editText = requireView().findViewById<EditText>(R.id.edt_paste_url)
        // The field's current text is sent as typed, including an empty string.
        HttpsManager.deWatermark(editText.text.toString(), object : IDisponseDataListener {

            override fun onSuccess(resultObj: Any?) {
                val waterMarkModel = resultObj as WaterMarkModel
                val bundle = Bundle()
                // Success opens SaveActivity with the video address under the key "url"; a failure
                // shows its message.
                bundle.putString("url", waterMarkModel.info.video_url)
                ActivityManager.go2Activity(
                    activity,
                    SaveActivity::class.java,
                    bundle
                )
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG",reasonObj.toString())
                // The failure reason is cast to OkHttpException so that its message can be shown
                // as a toast.
                Tools.showToast((reasonObj as OkHttpException).msg.toString())
            }
        })
    }

    private fun showTipsDialog() {
        val tipsDialog = TipsDialog(requireActivity())
        tipsDialog.setData("温馨提示","为了给您更贴心的服务，请登录后再使用哦~")
        tipsDialog.setOnCancelListener("取消",object :TipsDialog.IOnCancelListener{
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        tipsDialog.setOnComfirmListener("去登录",object :TipsDialog.IOnComfirmListener{
            override fun onClick(dialog: Dialog) {
                dialog.dismiss()
                // The dialog is dismissed before LoginActivity opens; on return, onResume checks
                // the login again.
                ActivityManager.go2Activity(activity, LoginActivity::class.java)
            }
        })
        tipsDialog.show()
    }

    private fun showPromptDialog() {
        val promptDialog = PromptDialog(requireActivity())
        promptDialog.show()
    }
}
