/*
 * Wraps a Retrofit callback so failures are retried after a jittered backoff and passed on only
 * once retries run out, while every response, whatever its status, goes straight through.
 */
package com.alvarel.caterpillar.analytics

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Custom callback that retries failed requests after a randomized backoff delay.
 */
class RetryingCallback<T>(
    private val callback: Callback<T>,
    private val baseDelayMillis: Int = 5000,
    private val maxRetries: Int = 3
) : Callback<T> {
    private var attempts = 0

    override fun onFailure(call: Call<T>, t: Throwable) {
        // The same instance is re-enqueued, so this count spans all attempts; with maxRetries 3,
        // the fourth failure reaches the wrapped callback.
        attempts++
        if (attempts > maxRetries) {
            callback.onFailure(call, t)
        } else {
            val delayMillis = BackoffCalculator.calculate(
                baseDelayMillis.toLong(),
                attempts,
                (1000 + Math.random() * 4001).toLong()
            )
            // The calling thread must have a looper or !! throws; the call is cloned because a
            // Retrofit call runs only once.
            Handler(Looper.myLooper()!!).postDelayed({
                call.clone().enqueue(this)
            }, delayMillis)
        }
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        callback.onResponse(call, response)
    }
}
