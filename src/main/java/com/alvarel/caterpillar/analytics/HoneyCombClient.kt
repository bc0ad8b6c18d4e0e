package com.alvarel.caterpillar.analytics

import okhttp3.OkHttpClient
import retrofit2.Retrofit

class HoneyCombClient {
    /**
     * Retrofit is built once per client instance; each getService call creates a new proxy over
     * it.
     */
    private val retrofit: Retrofit = run {
        val client = OkHttpClient.Builder().build()

        Retrofit.Builder()
            .baseUrl("https://events.example/v1/")
            .addConverterFactory(lc.a_2.f())
            .client(client)
            .build()
    }

    fun getService(): HoneyCombService {
        return retrofit.create(HoneyCombService::class.java)
    }
}
