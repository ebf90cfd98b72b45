package com.pridenix.watermark.network.rsa

import java.io.InputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA (RSA/ECB/PKCS1Padding) with the server's public key: requests wrap their AES key with it,
 * answers carry an AES key wrapped with the server's private key.
 */
object RSAUtils {

    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    /**
     * Reads a "-----BEGIN PUBLIC KEY-----" PEM (X.509 SubjectPublicKeyInfo); closes the stream.
     */
    fun loadPublicKey(inputStream: InputStream): PublicKey {
        val pem = inputStream.use { String(it.readBytes(), Charsets.US_ASCII) }
        val base64 = pem.lines().filter { !it.startsWith("-----") }.joinToString("").trim()
        val keySpec = X509EncodedKeySpec(Base64Utils.decode(base64))
        return KeyFactory.getInstance("RSA").generatePublic(keySpec)
    }

    fun encryptByPublicKey(data: ByteArray, publicKey: PublicKey): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher.doFinal(data)
    }

    fun decryptByPublicKey(data: ByteArray, publicKey: PublicKey): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, publicKey)
        return cipher.doFinal(data)
    }
}
