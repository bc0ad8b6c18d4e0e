package com.alvarel.caterpillar.analytics

import android.os.Bundle
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.GZIPOutputStream

/**
 * NO_WRAP keeps the encoded text on a single line.
 */
internal fun String.toBase64(): String {
    return Base64.encode(this.toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8)
}

internal fun Bundle.toMap(): LinkedHashMap<String, Any> {
    return keySet()
        .fold(LinkedHashMap<String, Any>()) { acc, k ->
            get(k)?.let { v -> acc[k] = v }
            acc
        }
}

internal fun String.md5Hex(): String {
    val md = MessageDigest.getInstance("MD5")
    val digest = md.digest(this.toByteArray())
    // BigInteger drops leading zero digits; padding restores the full 32 hex characters of the
    // 16-byte digest.
    return BigInteger(1, digest).toString(16).padStart(32, '0')
}

/**
 * The one fixed id of the sync request, so that its state can be looked up by id.
 */
internal fun syncJobUuid(): UUID = UUID.fromString("483eec74-29f4-11ee-be56-0242ac120002")

/**
 * Gzip, then Base64 without wrapping, so the result fits in a header.
 */
internal fun String.compress(): String {
    val bytes = ByteArrayOutputStream()
    GZIPOutputStream(bytes).use { it.write(this.toByteArray()) }
    return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
}
