/*
 * Pairs a code and message with an info of any type or null, so callers must cast it.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class CommonModel(
    val code: Int,
    val msg: String,
    val info: Any?
) : Serializable
