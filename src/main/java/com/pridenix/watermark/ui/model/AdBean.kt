/*
 * Holds one advertisement's link and image strings, plus a subtitle of any type or null.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class AdBean(
    val ad_subtitle: Any?,
    val ad_link: String,
    val  ad_img :String
    ) : Serializable
