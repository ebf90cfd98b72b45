/*
 * Generic callback delivering two values, typed T and V, together.
 */
package com.pridenix.watermark.listener

/**
 * 回调
 */

interface ISingleCallback<T, V> {
    fun onSingleCallback(t: T, v: V)
}
