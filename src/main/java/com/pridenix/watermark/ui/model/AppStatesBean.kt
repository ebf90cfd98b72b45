package com.pridenix.watermark.ui.model

/**
 * Holds an integer status and free_time, carried as AppStatesModel's info.
 */
data class AppStatesBean(
    val status: Int,
    val free_time: Int
)
