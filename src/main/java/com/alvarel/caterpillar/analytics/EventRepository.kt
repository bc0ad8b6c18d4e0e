/*
 * Sends analytics over HTTP through the HoneyCombClient service, turning Retrofit's callback calls
 * into suspend functions that resume with a JobResult. sendEvent posts a V0 batch twice over, as
 * compressed JSON and as a Base64 text body, and resumes through the nested SendCallback.
 * sendPayload encrypts a batch with AES-GCM under the app key and posts the ciphertext together
 * with its IV, resuming through PayloadCallback. Both calls wrap their callback in
 * RetryingCallback. Factory returns a single instance built in the companion object.
 */
package com.alvarel.caterpillar.analytics

import com.alvarel.caterpillar.analytics.SendCallback as PayloadCallback
import com.google.gson.JsonObject
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventRepository(private val retrofitClient: HoneyCombClient): EventSender {

    object Factory {
        fun getInstance(): EventRepository {
            // DEFAULT is created once, when the companion is initialized, so every getInstance
            // call returns the same repository and the same client.
            return DEFAULT
        }
    }

    companion object {
        private val DEFAULT = EventRepository(HoneyCombClient())
    }

    override suspend fun sendEvent(jobId: String, envelope: AppendBatchRequestV0): JobResult {
        // enqueue runs the call asynchronously, so this block returns at once and the coroutine
        // stays suspended until a callback resumes cont.
        return suspendCancellableCoroutine { cont ->
            retrofitClient.getService()
                .collectBatch(
                    envelope.toCompressedJson(),
                    envelope.toEncodedJson().toRequestBody("text/plain".toMediaType())
                )
                .enqueue(RetryingCallback(SendCallback(cont, jobId)))
        }
    }

    class SendCallback(
        private val cont: CancellableContinuation<JobResult>,
        private val jobId: String
    ): Callback<Void> {
        override fun onFailure(call: Call<Void>, t: Throwable) {
            // Network and conversion errors become a Failure rather than an exception, so the
            // suspended caller receives a JobResult.
            cont.resume(JobResult.Failure(jobId))
        }

        /**
         * Only a successful HTTP status counts as Success; an error status is a Failure.
         */
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            cont.resume(if (response.isSuccessful) JobResult.Success(jobId) else JobResult.Failure(jobId))
        }
    }

    override suspend fun sendPayload(
        appKey: String,
        jobId: String,
        payload: AppendBatchRequest
    ): JobResult {
        return suspendCancellableCoroutine { cont ->
            val (iv, ciphertext) = AesGcmEncryptor.encrypt(appKey, payload.toJson())
            // The ciphertext is sent wrapped as {"payload": ciphertext} in plain text.
            val outerJson = JsonObject().apply { addProperty("payload", ciphertext) }
            retrofitClient.getService()
                .storeEvents(
                    iv,
                    appKey,
                    outerJson.toString().toRequestBody("text/plain".toMediaType())
                ).enqueue(RetryingCallback(PayloadCallback(cont, jobId)))
        }
    }
}
