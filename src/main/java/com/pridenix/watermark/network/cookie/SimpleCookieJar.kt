package com.pridenix.watermark.network.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie 容器
 */

class SimpleCookieJar : CookieJar {
    private val allCookies: MutableList<Cookie> = ArrayList()

    override fun saveFromResponse(url: HttpUrl?, cookies: List<Cookie>?) {
        allCookies.addAll(cookies!!)
    }

    override fun loadForRequest(url: HttpUrl?): List<Cookie> {
        val validCookies: MutableList<Cookie> = ArrayList()
        for (cookie in allCookies) {
            if (cookie.matches(url)) {
                validCookies.add(cookie)
            }
        }
        return validCookies
    }
}
