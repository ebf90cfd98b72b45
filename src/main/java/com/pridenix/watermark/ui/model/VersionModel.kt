/*
 * Pairs code and msg with an info list of VersionBean entries that may be null.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable
import java.util.ArrayList

data class VersionModel(
    val code: Int,
    val msg: String,
    val info: ArrayList<VersionBean>?
) : Serializable
