/*
 * Retrofit definition of two POST endpoints for sending analytics to a collector. storeEvents puts
 * the appKey into the URL path and sends a nonce header. collectBatch posts a request body with an
 * x-content header. Both return Call<Void>, so only the status matters to callers.
 */
package com.alvarel.caterpillar.analytics;

import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CollectorService {
   @POST("collector/caterpillar/{appId}/store")
   @NotNull
   Call<Void> storeEvents(@Header("x-gg-log-nonce") @NotNull String logNonce, @Path("appId") @NotNull String appKey, @Body @NotNull RequestBody envelope);

   /**
    * Fixed path with no app segment; any app identity must travel in the header or the body.
    */
   @POST("collector/caterpillar/batch/collect")
   @NotNull
   Call<Void> collectBatch(@Header("x-content") @NotNull String compressedJson, @Body @NotNull RequestBody encodedJson);
}
