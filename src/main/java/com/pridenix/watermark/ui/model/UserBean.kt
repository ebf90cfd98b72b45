/*
 * Immutable, serializable record of one user: id, username, token, expiry_time and two Int
 * counters.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class UserBean(
    val id: Int,
    val username: String,
    val token: String,
    val expiry_time: Long,
    val vip_remaining_time: Int,
    val free_times: Int
) : Serializable
