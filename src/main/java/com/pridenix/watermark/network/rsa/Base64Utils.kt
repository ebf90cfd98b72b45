package com.pridenix.watermark.network.rsa

import java.util.Base64

/**
 * Base64 of the wire format: info = Base64(RSA block ‖ AES data), the RSA block being as long as
 * the key (2048 bit: 256 bytes).
 */
object Base64Utils {

    private const val RSA_BLOCK_SIZE = 256

    fun encode(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    fun decode(str: String): ByteArray = Base64.getMimeDecoder().decode(str)

    /**
     * The leading RSA block of the decoded info: the wrapped AES key.
     */
    fun base64DecRSA(info: String): ByteArray = decode(info).copyOfRange(0, RSA_BLOCK_SIZE)

    /**
     * The rest of the decoded info after the RSA block: the AES-encrypted JSON.
     */
    fun base64DecAES(info: String): ByteArray {
        val bytes = decode(info)
        return bytes.copyOfRange(RSA_BLOCK_SIZE, bytes.size)
    }
}
