/*
 * Pairs a code and message with a UserBean info that may be null.
 */
package com.pridenix.watermark.ui.model

import java.io.Serializable

data class LoginModel(
    val code: Int,
    val msg: String,
    val info: UserBean?
) : Serializable
