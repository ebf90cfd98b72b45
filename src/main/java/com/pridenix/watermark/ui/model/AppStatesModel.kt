/*
 * Pairs a code and message with an AppStatesBean info that may be null.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class AppStatesModel(
    val code: Int,
    val msg: String,
    val info: AppStatesBean?
) : Serializable
