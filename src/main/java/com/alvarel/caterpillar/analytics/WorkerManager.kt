/*
 * Runs enqueued WorkerTasks concurrently, never more than the workers count at once. A dispatcher
 * coroutine pairs each task with a slot token from readChannel and launches it. Once the task's
 * next() returns, its result goes to the optional results channel and the token is sent back,
 * freeing the slot.
 */
package com.alvarel.caterpillar.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class WorkerManager(
    private val jobScope: CoroutineScope,
    workers: Int,
    results: Channel<JobResult>?,
) {

    // Each ReadRequest in readChannel is a free worker slot; it is sent back once its task is done.
    private val readChannel = Channel<ReadRequest>(capacity = workers)
    /**
     * Unlimited, so enqueue never suspends waiting for a free worker.
     */
    private val writeChannel = Channel<WorkerTask>(capacity = Channel.UNLIMITED)
    private val jobs = mutableListOf<Job>()

    init {
        jobScope.launch {
            repeat(workers) {
                jobScope.launch { readChannel.send(ReadRequest()) }
            }
            var task = writeChannel.receive()
            // With 2 workers busy, a third task waits here until one token returns.
            var request = readChannel.receive()

            while (true) {
                val t = task
                val req = request
                val job = launch {
                    val result = t.next()
                    jobScope.launch {
                        results?.send(result)
                    }
                    jobScope.launch {
                        readChannel.send(req)
                    }
                }
                jobs.add(job)

                task = writeChannel.receive()
                request = readChannel.receive()
            }

        }
    }

    suspend fun enqueue(workerTask: WorkerTask) {
        writeChannel.send(workerTask)
    }
}
