/*
 * Holds one qq number as a Long, wrapped by KefuQQModel's nullable info.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class KefuQQBean(
    val qq: Long
) : Serializable
