/*
 * Checks the library's building blocks in isolation: the payload layout from PayloadBuilder, the
 * size and quiet-time triggers of EventBatcher's flow, the AES-GCM output of AesGcmEncryptor and
 * the delay from BackoffCalculator.
 */
package com.alvarel.caterpillar.analytics

import android.os.Bundle
import com.google.common.io.BaseEncoding
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that logging and sending rest on. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsRulesTest {
    /**
     * Signals differ only by name, which is enough to tell batches apart.
     */
    private fun signal(name: String) = HoneycombSignal(name, "session", emptyMap())

    @Test
    fun payloadLeavesOutEmptyBundlesButAlwaysHasEp() {
        val builder = PayloadBuilder()
        // With all three bundles empty, only ep remains, and it is an empty map.
        assertEquals(mapOf("ep" to emptyMap<String, Any>()), builder.buildPayload(Bundle(), Bundle(), Bundle()))

        val user = Bundle().apply { putString("plan", "free") }
        val defaults = Bundle().apply { putString("app_version", "1.0.0") }
        val payload = builder.buildPayload(user, Bundle().apply { putInt("steps", 3) }, defaults)
        assertEquals(listOf("dp", "up", "ep"), payload.keys.toList())
        assertEquals(mapOf("steps" to 3), payload["ep"])
    }

    @Test
    fun batchesAreFlushedAtTenEventsWithoutWaiting() = runBlocking {
        val batcher = EventBatcher()
        repeat(20) { batcher.addEvent(signal("e$it")) }
        val batch = withTimeout(2000) { batcher.batchFlow.first() }
        // At least ten, since more events may have arrived before the batch was cut.
        assertTrue("batch of ${batch.size}", batch.size >= 10)
    }

    @Test
    fun aFewEventsAreFlushedAfterThreeQuietSeconds() = runBlocking {
        val batcher = EventBatcher()
        repeat(3) { batcher.addEvent(signal("e$it")) }
        // Three events are under the size trigger, so nothing comes within two seconds; the batch
        // arrives within the next three.
        assertNull(withTimeoutOrNull(2000) { batcher.batchFlow.first() })
        assertEquals(listOf("e0", "e1", "e2"), withTimeout(3000) { batcher.batchFlow.first() }.map { it.event }.sorted())
    }

    @Test
    fun encryptionIsAesGcmKeyedByTheMd5OfTheAppId() {
        val (iv, data) = AesGcmEncryptor.encrypt("walk-city", "{\"events\":[]}")
        val hex = BaseEncoding.base16().lowerCase()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The expected key is the 16-byte MD5 digest of the app id, which makes an AES-128 key.
        val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest("walk-city".toByteArray()), "AES")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, hex.decode(iv)))
        assertEquals("{\"events\":[]}", String(cipher.doFinal(hex.decode(data))))
        // 24 hex characters make a 12-byte IV, and a fresh IV comes on each call.
        assertEquals(24, iv.length)
        assertNotEquals(iv, AesGcmEncryptor.encrypt("walk-city", "{\"events\":[]}").first)
    }

    @Test
    fun backoffDoublesTheBaseDelayPerAttempt() {
        // 1000 doubled three times is 8000, and the last argument adds 500, giving 8500.
        assertEquals(8500L, BackoffCalculator.calculate(1000, 3, 500))
    }
}
