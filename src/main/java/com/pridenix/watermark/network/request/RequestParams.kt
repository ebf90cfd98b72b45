/*
 * Holds request parameters as string pairs in concurrent maps; only urlParams is filled, through
 * put or the map constructor.
 */
package com.pridenix.watermark.network.request

import java.util.concurrent.ConcurrentHashMap

class RequestParams() {

    var urlParams: ConcurrentHashMap<String, String>
    var fileParams: ConcurrentHashMap<String, Any>

    init {
        urlParams = ConcurrentHashMap()
        fileParams = ConcurrentHashMap()
    }

    constructor(source: Map<String, String>) : this() {
        for ((k, v) in source)
            put(k, v)
    }

    fun put(key: String, value: String) {
        // A repeated key replaces the earlier value.
        urlParams[key] = value

    }

}
