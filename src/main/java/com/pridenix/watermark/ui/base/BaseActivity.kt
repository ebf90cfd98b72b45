/*
 * Supplies a base screen that, in onCreate, asks for storage, camera, audio and network-state
 * permissions on Android 6.0 and above, then inflates the subclass layout and calls initData
 * before init. Subclasses register clickable views through initViewsWithClick, which routes taps
 * to this class's onClick, where rapid repeats are dropped before onViewClick runs. The activity
 * is added to ActivityManager on creation and removed in onDestroy. A single LoadingDialog is
 * created on first use and reused by showLoading and dimissLoading.
 */
package com.pridenix.watermark.ui.base

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pridenix.watermark.ui.dialog.LoadingDialog
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.Tools

abstract class BaseActivity : AppCompatActivity(),View.OnClickListener{
    private var mLoadingDialog:LoadingDialog?=null
    private val REQUEST_CODE = 1024
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_NETWORK_STATE)

    @SuppressLint("InlinedApi")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Android 6.0以上请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is made only when both storage permissions are denied, and then the
            // whole permissions array, camera and audio included, is requested in one go.
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(
                    permissions[1]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermission()
            }
        }
        // setContentView runs before initData and init so that the layout's views exist by the
        // time subclasses look them up.
        setContentView(getLayoutResId())
        initData()
        init()
        ActivityManager.addActivity(this)
    }

    fun showLoading() {
        if (mLoadingDialog==null){
            mLoadingDialog=LoadingDialog(this)
        }
        mLoadingDialog!!.show()
    }

    fun dimissLoading(){
        if (mLoadingDialog!=null&&mLoadingDialog!!.isShowing){
            mLoadingDialog!!.dismiss()
        }
    }

    open fun init() {}
    open abstract fun getLayoutResId(): Int
    open abstract fun initData()
    open abstract fun onViewClick(v: View?)

    /**
     * 运行权限对用户有干扰，最好只申请一次。这里一次性申请app所有需要权限
     */
    private fun requestPermission() {
        requestPermission(permissions)
    }

    /**
     * 申请权限
     */
    open fun requestPermission(permissions: Array<String>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    open fun initViewsWithClick(vararg viewIds:Int){
        for (i in viewIds){
            getView<View>(i).setOnClickListener(this)
        }
    }

    protected open fun <T : View?> getView(viewId: Int): T {
        // The cast is unchecked and the caller picks T, so a mismatched type fails where the
        // result is used.
        return findViewById<View>(viewId) as T
    }

    protected override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    override fun onClick(v: View?) {
        //这里强制性的实现快速点击屏蔽功能。
        if (Tools.isFastClick()) {
            return
        }
        onViewClick(v)
    }
}
