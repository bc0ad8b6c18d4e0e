/*
 * Gson serializers for batch requests; the V0 variants also compress or Base64-encode the JSON.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.Gson

fun AppendBatchRequest.toJson(): String {
    return Gson().toJson(this)
}

fun AppendBatchRequestV0.toCompressedJson(): String {
    return Gson().toJson(this).compress().trim()
}

fun AppendBatchRequestV0.toEncodedJson(): String {
    // Base64 is applied twice, with whitespace trimmed between the passes.
    return Gson().toJson(this).toBase64().trim().toBase64()
}
