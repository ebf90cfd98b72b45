/*
 * Immutable, serializable record of one version entry: down_url, version_id and update_content.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class VersionBean(
    val down_url: String,
    val version_id: Int,
    val update_content: String
) : Serializable
