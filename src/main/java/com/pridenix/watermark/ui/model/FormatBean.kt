/*
 * Pairs a format string with a selection flag that, being var, can change after construction.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class FormatBean(
    val format: String,
    var isSelected: Boolean
) : Serializable
