package com.pridenix.watermark.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.pridenix.watermark.ui.MyApplication
import com.pridenix.watermark.ui.model.UserBean

object SharedPreferencesUtils {
    public var preferences:SharedPreferences
    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance())
    }

    /**
     * TimeUtils.isTodayFirstLogin compares this with today's "yyyy-MM-dd" text, so it must be
     * written in that format.
     */
    var lastTime by SharedPreferenceDelegates.string()

    @JvmStatic
    var userBean by SharedPreferenceDelegates.serialize<UserBean>()

}
