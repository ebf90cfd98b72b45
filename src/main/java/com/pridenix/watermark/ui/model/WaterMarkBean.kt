/*
 * Immutable, serializable record of five String fields: source, url, title, cover_url and
 * video_url.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class WaterMarkBean(
    val source: String,
    val url: String,
    val title: String,
    val cover_url: String,
    val video_url: String
) : Serializable
