/*
 * Job that reports another job's duration and outcome as one signal, sent through the EventSender
 * as a single-element JSON list inside a V0 batch.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.Gson

class EventHealthReportJob(
    repo: EventRepository,
    val jobId: String,
    private val duration: Long,
    private val result: JobResult
): EventJob {
    /**
     * Typed as EventSender, so execute relies only on sendEvent.
     */
    val repo: EventSender = repo

    override suspend fun execute(): JobResult {
        val metricData = mapOf(
            "duration" to duration.toString(),
            "result" to if (result is JobResult.Success) "success" else "failure"
        )
        val signal = HoneycombSignal("event_health_report", "", metricData)
        val data = Gson().toJson(listOf(signal))
        val envelope = AppendBatchRequestV0(jobId, data)
        // The returned JobResult carries the fixed id "event_health_report_job", not this job's
        // jobId.
        return repo.sendEvent("event_health_report_job", envelope)
    }
}
