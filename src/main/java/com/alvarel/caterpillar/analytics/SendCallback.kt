package com.alvarel.caterpillar.analytics

import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

class SendCallback(
    private val continuation: CancellableContinuation<JobResult>,
    private val batchId: String
) : Callback<Void> {
    /**
     * A successful HTTP status resumes with Success; an error status or a transport failure
     * yields Failure.
     */
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        continuation.resume(if (response.isSuccessful) JobResult.Success(batchId) else JobResult.Failure(batchId))
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        continuation.resume(JobResult.Failure(batchId))
    }
}
