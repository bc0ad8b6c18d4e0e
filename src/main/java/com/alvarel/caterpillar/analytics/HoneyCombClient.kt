package com.alvarel.caterpillar.analytics

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class HoneyCombClient {
    /**
     * The base URL may be set through the system property honeycomb.baseUrl, so that a run can point
     * the client at a collector on this machine.
     *
     * Retrofit is built once per client instance; each getService call creates a new proxy over
     * it.
     */
    private val retrofit: Retrofit = run {
        val client = OkHttpClient.Builder().build()

        Retrofit.Builder()
            .baseUrl(System.getProperty("honeycomb.baseUrl", "https://events.example/v1/"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }

    fun getService(): CollectorService {
        return retrofit.create(CollectorService::class.java)
    }
}
