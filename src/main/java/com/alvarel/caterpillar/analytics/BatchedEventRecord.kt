/*
 * Models a stored event batch with upload status and retry count.
 */
package com.alvarel.caterpillar.analytics

data class BatchedEventRecord(
    val appKey: String?,
    val payload: String,
    val status: Status,
    val createdAt: Long,
    val updatedAt: Long,
    val retryCount: Int,
    val id: Int = 0
)  {
    /**
     * New records start CREATED, with zero retries and both timestamps now.
     */
    constructor(appKey: String?, payload: String) : this(
        appKey, payload,
        status = Status.CREATED,
        System.currentTimeMillis(), System.currentTimeMillis(),
        0
    )

    enum class Status {
        CREATED, FAILED, CLAIMED
    }

    /**
     * Stores status as its ordinal, e.g. CLAIMED is 2, so reordering Status changes stored
     * meanings; out-of-range numbers throw.
     */
    object StatusCodec {
        @JvmStatic
        fun toOrdinal(status: Status): Int {
            return status.ordinal
        }

        @JvmStatic
        fun fromOrdinal(status: Int): Status {
            return Status.values()[status]
        }
    }
}
