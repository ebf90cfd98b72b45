/*
 * Converts epoch milliseconds and durations to and from clock strings. It also checks the stored
 * lastTime against today's date.
 */
package com.pridenix.watermark.utils

import java.text.SimpleDateFormat
import java.util.Date

object TimeUtils {
    @JvmStatic
    fun stampToDate(duration:Long, formatStr:String) :String{
        val simpleDateFormat = SimpleDateFormat(formatStr)
        val date = Date(duration)
        return simpleDateFormat.format(date)
    }

    fun isTodayFirstLogin():Boolean
    {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // This only reads lastTime. Any stored value other than today's formatted date counts as a
        // first login.
        return SharedPreferencesUtils.lastTime != sdf.format(Date())

    }

    @JvmStatic
    fun formatTime(time: Long): String? {
        // For 3,725,000 ms, h=1, m=2 and s=5, giving "01:02:05". Hours above 99 are not capped.
        var h = (time / (3600 * 1000)).toString()
        var m = (time % (3600 * 1000) / (60 * 1000)).toString()
        var s = (time % (60 * 1000) / 1000).toString()
        return (if (h.length < 2) "0$h" else h) + ":" + (if (m.length < 2) "0$m" else m) + ":" +
                if (s.length < 2) "0$s" else s
    }

    @JvmStatic
    fun returnSeconde(instr:String) :Int
    {
        // Text after the first dot is dropped, so "01:02:05.500" gives 3725. The input needs three
        // colon-separated numeric fields.
        val split = instr.split("\\.".toRegex()).toTypedArray()
        val formated = split[0].split(":".toRegex()).toTypedArray()
        return (formated[0].toInt()*60*60) + (formated[1].toInt()*60)+ formated[2].toInt()
    }
}
