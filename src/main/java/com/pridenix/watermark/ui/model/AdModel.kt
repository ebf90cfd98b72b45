/*
 * Pairs a response code and message with a list of AdBean entries.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class AdModel(
    val code: Int,
    val msg: String,
    val info: ArrayList<AdBean>
    ) : Serializable
