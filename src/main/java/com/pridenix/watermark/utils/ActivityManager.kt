package com.pridenix.watermark.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.pridenix.watermark.ui.MyApplication

/**
 * Keeps the open screens (BaseActivity adds and removes itself) and starts screens and other apps.
 */
object ActivityManager {
    private val activities = ArrayList<Activity>()

    @JvmStatic
    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    @JvmStatic
    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * Finishes every open screen, which closes the app.
     */
    @JvmStatic
    fun removeAllActivity() {
        for (activity in ArrayList(activities)) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
        activities.clear()
    }

    /**
     * Does nothing when context is null (a fragment no longer attached).
     */
    @JvmStatic
    @JvmOverloads
    fun go2Activity(context: Context?, clazz: Class<*>, bundle: Bundle? = null) {
        if (context == null) return
        val intent = Intent(context, clazz)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * The result comes back to the activity's onActivityResult; a context that is not an activity
     * just starts the screen.
     */
    @JvmStatic
    fun go2Activity(context: Context?, clazz: Class<*>, requestCode: Int) {
        if (context == null) return
        val intent = Intent(context, clazz)
        if (context is Activity) {
            context.startActivityForResult(intent, requestCode)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * 跳转到应用商店的应用详情页
     * @param appPkg 应用包名
     * @param marketPkg 应用商店包名，为空时由系统选择
     */
    @JvmStatic
    fun launchAppDetail(appPkg: String, marketPkg: String) {
        if (TextUtils.isEmpty(appPkg)) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPkg"))
        if (!TextUtils.isEmpty(marketPkg)) {
            intent.setPackage(marketPkg)
        }
        startOtherApp(intent, "未找到应用商店")
    }

    /**
     * 打开与该QQ号的聊天
     */
    @JvmStatic
    fun go2QQ(qq: Long) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=$qq&version=1"))
        startOtherApp(intent, "请先安装QQ")
    }

    private fun startOtherApp(intent: Intent, failMsg: String) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            MyApplication.instance().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Tools.showToast(failMsg)
        }
    }
}
