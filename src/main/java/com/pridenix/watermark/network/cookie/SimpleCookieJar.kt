package com.pridenix.watermark.network.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Cookie 容器
 */

class SimpleCookieJar : CookieJar {
    // Written and read from OkHttp's dispatcher threads at once: the copy-on-write list lets a
    // request iterate while another response adds.
    private val allCookies: MutableList<Cookie> = CopyOnWriteArrayList()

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
