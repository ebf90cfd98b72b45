/*
 * Pairs a code and message with a KefuQQBean info that may be null.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class KefuQQModel(
    val code: Int,
    val msg: String,
    val info: KefuQQBean?
) : Serializable
