/*
 * Outcome of a job, either Success or Failure, each carrying the id of the job it describes.
 */
package com.alvarel.caterpillar.analytics

sealed class JobResult(val jobId: String) {
    class Failure(jobId: String): JobResult(jobId)
    class Success(jobId: String): JobResult(jobId)
}
