/*
 * Encrypts a string payload with AES in GCM mode, using a key taken from the app id, and returns
 * both the nonce and the ciphertext as text. Each call builds its own cipher and random nonce, so
 * calls share no state.
 */
package com.alvarel.caterpillar.analytics

import com.google.common.io.BaseEncoding
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesGcmEncryptor {
    // Encrypts the payload with a key derived from the MD5 of the app id.
    // Returns the hex-encoded IV paired with the hex-encoded ciphertext.
    @JvmStatic
    fun encrypt(
        appId: String,
        payload: String
    ): Pair<String, String> {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Each call draws a fresh 12-byte nonce, which is 24 hex characters once encoded.
        val iv = SecureRandom().let { random ->
            ByteArray(12).also(random::nextBytes)
        }
        val ivSpec: AlgorithmParameterSpec = IvParameterSpec(iv)

        val md5 = MessageDigest.getInstance("MD5")
        // MD5 always yields 16 bytes, so the key is AES-128 whatever the length of the app id.
        val keyBytes = md5.digest(appId.toByteArray())
        val secretKey = SecretKeySpec(keyBytes, "AES")

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        // The GCM output ends with a 16-byte tag, so a 5-byte payload gives 21 bytes, which is 42
        // hex characters.
        val encryptedBytes = cipher.doFinal(payload.toByteArray())

        val encodedEncrypted = BaseEncoding.base16().lowerCase().encode(encryptedBytes)
        val encodedIv = BaseEncoding.base16().lowerCase().encode(iv)

        return encodedIv to encodedEncrypted
    }
}
