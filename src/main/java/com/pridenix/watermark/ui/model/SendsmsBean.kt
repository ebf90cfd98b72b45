package com.pridenix.watermark.ui.model

import java.io.Serializable

/**
 *
 * 发送短信bean
 */
data class SendsmsBean(
    val code: Int
) : Serializable
