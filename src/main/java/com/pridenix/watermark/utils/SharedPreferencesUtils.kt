/*
 * Holds one default SharedPreferences for the app and exposes two persisted properties through
 * SharedPreferenceDelegates. It also defines the string encoding that the serialize delegate uses.
 * Objects go through Java serialization, their bytes map one-to-one to chars with ISO-8859-1, and
 * the result is URL-encoded into a plain preference string. deSerialization undoes these steps in
 * reverse order.
 */
package com.pridenix.watermark.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.pridenix.watermark.ui.MyApplication
import com.pridenix.watermark.ui.model.UserBean
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.charset.Charset

object SharedPreferencesUtils {
    public var preferences:SharedPreferences
    /**
     * Runs on first access to the object, so MyApplication.instance() must already return a
     * context by then.
     */
    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance())
    }

    /**
     * TimeUtils.isTodayFirstLogin compares this with today's date formatted as yyyy-MM-dd.
     */
    var lastTime by SharedPreferenceDelegates.string()

    @JvmStatic
    var userBean by SharedPreferenceDelegates.serialize<UserBean>()

}

internal fun <A> serialization(obj: A): String {//1.序列化操作
    val byteArrayOutputStream = ByteArrayOutputStream()
    val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
    objectOutputStream.writeObject(obj)
    // ISO-8859-1 maps each byte 0-255 to exactly one char, so no byte is lost. For example, byte
    // 0xFF becomes U+00FF.
    var serStr = byteArrayOutputStream.toString("ISO-8859-1")
    // Non-ASCII and control chars become %XX escapes, so U+00FF becomes "%C3%BF".
    serStr = java.net.URLEncoder.encode(serStr, "UTF-8")
    objectOutputStream.close()
    byteArrayOutputStream.close()
    return serStr
}

internal fun <A> deSerialization(str: String): A {//2.反序列化过程
    // The URL decoding has to come first, mirroring the order used in serialization.
    var redStr = java.net.URLDecoder.decode(str, "UTF-8")
    var byteArrayInputStream = ByteArrayInputStream(redStr.toByteArray(Charset.forName("ISO-8859-1")))
    var objectInputStream = ObjectInputStream(byteArrayInputStream)
    var serObj = objectInputStream.readObject() as A
    objectInputStream.close()
    byteArrayInputStream.close()
    return serObj
}
