/*
 * Pairs code and msg with one non-null WaterMarkBean as info, all serializable.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class WaterMarkModel(
    val code: Int,
    val msg: String,
    val info: WaterMarkBean
) :Serializable
