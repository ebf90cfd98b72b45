/*
 * Runs the settings screen: it shows a version label and the cache size, and offers a version
 * check, cache clearing, account deletion and logout. Whether a user is logged in is read from the
 * stored "userBean" entry: its presence shows the logout button, and a server check may hide it
 * again. Logout and a successful deletion both remove that entry with a synchronous commit and
 * close the screen, so the screen returned to sees no user. Network calls go through HttpsManager,
 * whose listeners cast each result to the model that request returns, and TipsDialog confirms
 * deletion and updates first.
 */
package com.pridenix.watermark.ui.mine

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.pridenix.watermark.R
import com.pridenix.watermark.network.https.HttpsManager
import com.pridenix.watermark.network.exception.OkHttpException
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.ui.base.BaseActivity
import com.pridenix.watermark.ui.dialog.TipsDialog
import com.pridenix.watermark.ui.model.CommonModel
import com.pridenix.watermark.ui.model.VersionBean
import com.pridenix.watermark.ui.model.VersionModel
import com.pridenix.watermark.utils.DataCleanManager
import com.pridenix.watermark.utils.FileUtils
import com.pridenix.watermark.utils.SharedPreferencesUtils
import com.pridenix.watermark.utils.Tools

class SettingsActivity : BaseActivity() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_settings
    }

    override fun initData() {
    }

    override fun init() {
        super.init()
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.txt_mine_setting)
        findViewById<TextView>(R.id.tv_settings_version).text = "V1.0.0"
        // Measures only the app's cacheDir; cleanCache also clears FileUtils.PATH and then
        // measures cacheDir again for this label.
        findViewById<TextView>(R.id.tv_settings_cacheSize).text = DataCleanManager.FormetFileSize(DataCleanManager.getFileSize(cacheDir))
        // The logout button is shown at once from local data; checkLogin may hide it after asking
        // the server.
        if (SharedPreferencesUtils.userBean != null) {
            findViewById<Button>(R.id.btn_settings_exitLogin).visibility = View.VISIBLE
            checkLogin()
        } else {
            findViewById<Button>(R.id.btn_settings_exitLogin).visibility = View.GONE
        }
        initViewsWithClick(
            R.id.iv_back, R.id.ll_settings_version, R.id.ll_settings_cleanCache,
            R.id.ll_settings_delAccount, R.id.btn_settings_exitLogin
        )
    }

    /**
     * Server code 200 keeps the logout button and any other code hides it; a failed request only
     * logs, so the button keeps its visibility from init.
     */
    private fun checkLogin() {
        HttpsManager.checkLogin(SharedPreferencesUtils.userBean.id,
            SharedPreferencesUtils.userBean.token,
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {
                    val model = resultObj as CommonModel
                    if (model.code == 200) {
                        findViewById<Button>(R.id.btn_settings_exitLogin).visibility = View.VISIBLE
                    } else {
                        findViewById<Button>(R.id.btn_settings_exitLogin).visibility = View.GONE
                    }
                }

                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG", reasonObj.toString())
                }
            })
    }

    /**
     * Sends the stored id and token; the local user is removed only when the server answers code
     * 200.
     */
    private fun cancelAccount() {
        HttpsManager.cancelAccount(SharedPreferencesUtils.userBean.id,
            SharedPreferencesUtils.userBean.token,
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {
                    val model = resultObj as CommonModel
                    if (model.code == 200) {
                        Tools.showToast("注销成功！")
                        // commit writes synchronously, so the entry is gone before finish returns
                        // the user to the previous screen.
                        SharedPreferencesUtils.preferences.edit().remove("userBean").commit()
                        finish()
                    } else {
                        // Any other code shows the server's message, and the stored user stays.
                        Tools.showToast(model.msg)
                    }
                }

                // A failed request shows its message; the user is kept.
                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG", reasonObj.toString())
                    Tools.showToast((reasonObj as OkHttpException).msg.toString())
                }
            })
    }

    override fun onViewClick(view: View?) {
        when (view!!.id) {
            R.id.iv_back -> {
                finish()
            }

            R.id.ll_settings_version -> {
                getVersion()
            }

            R.id.ll_settings_cleanCache -> {
                cleanCache()
            }

            R.id.ll_settings_delAccount -> {
                delAccount()
            }

            R.id.btn_settings_exitLogin -> {
                exitLogin()
            }
        }
    }

    private fun delAccount() {
        // Deletion needs a confirmation: cancel only closes the dialog, and confirm starts
        // cancelAccount.
        val tipsDialog = TipsDialog(this)
        tipsDialog.setData("温馨提示", "确定要注销该账号吗？（注销后账号内所有信息/充值金额/奖励将被永久清除，且使用同一手机号/QQ/微信再次注册无法绑定之前的账号信息）")
        tipsDialog.setOnCancelListener("取消", object : TipsDialog.IOnCancelListener {
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        tipsDialog.setOnComfirmListener("确定", object : TipsDialog.IOnComfirmListener {
            override fun onClick(dialog: Dialog) {
                // The request is sent before the dialog closes; its outcome arrives later in
                // cancelAccount's listener.
                cancelAccount()
                dialog.dismiss()
            }
        })
        tipsDialog.show()
    }

    private fun cleanCache() {
        // Clears the internal cache and the folder at FileUtils.PATH, then re-measures the label's
        // size so it shows what remains.
        DataCleanManager.cleanInternalCache()
        DataCleanManager.cleanCustomCache(FileUtils.PATH)
        findViewById<TextView>(R.id.tv_settings_cacheSize).text = DataCleanManager.FormetFileSize(DataCleanManager.getFileSize(cacheDir))
        Tools.showToast("清除缓存成功")
    }

    private fun exitLogin() {
        // Logout is local only, with no server call; commit removes the user before the screen
        // closes.
        SharedPreferencesUtils.preferences.edit().remove("userBean").commit()
        finish()
    }

    /**
     * Tells of the newer version and, on confirm, opens its download address in the browser.
     */
    private fun showUpdateDialog(version: VersionBean) {
        val tipsDialog = TipsDialog(this)
        tipsDialog.setData("发现新版本", version.update_content)
        tipsDialog.setOnCancelListener("取消", object : TipsDialog.IOnCancelListener {
            override fun onClick(dialog: Dialog) {
                dialog.cancel()
            }
        })
        tipsDialog.setOnComfirmListener("更新", object : TipsDialog.IOnComfirmListener {
            override fun onClick(dialog: Dialog) {
                // The dialog is closed before the browser is opened with the download address.
                dialog.dismiss()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(version.down_url)))
            }
        })
        tipsDialog.show()
    }

    private fun getVersion() {
        HttpsManager.getVersion(
            object : IDisponseDataListener {
                override fun onSuccess(resultObj: Any?) {
                    val versionModel = resultObj as VersionModel
                    val info = versionModel.info
                    // No newer version (an empty or missing list) is said so; a newer one is offered
                    // for download.
                    if (info.isNullOrEmpty()) {
                        Tools.showToast("已是最新版本")
                    } else {
                        // Any non-empty list brings up the dialog, showing the entry with the
                        // highest version_id; for example, with ids 3 and 5 the entry with 5 is
                        // offered.
                        showUpdateDialog(info.maxBy { it.version_id })
                    }
                }

                // A failed check only logs, so the user sees no message.
                override fun onFailure(reasonObj: Any?) {
                    Log.i("TAG", reasonObj.toString())
                }
            }
        )
    }
}
