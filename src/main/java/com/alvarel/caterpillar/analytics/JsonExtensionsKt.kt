package com.alvarel.caterpillar.analytics

import com.google.gson.Gson

fun SessionPayload.toJson2(): String {
    return Gson().toJson(this)
}

fun EventEnvelope.toCompressedJson(): String {
    // Compression runs before trimming, so whitespace is trimmed from the compressed text.
    return Gson().toJson(this).compress().trim()
}

fun EventEnvelope.toEncodedJson(): String {
    return Gson().toJson(this).encode().trim().encode()
}
