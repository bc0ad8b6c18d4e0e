// Stand-in for androidx.ads:ads-identifier (served by no registry here): answers as a phone with
// no advertising-id provider, with a failed future.
package androidx.ads.identifier

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class AdvertisingIdInfo(val id: String)

object AdvertisingIdClient {
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): ListenableFuture<AdvertisingIdInfo> =
        Futures.immediateFailedFuture(IllegalStateException("No advertising-id provider on this device."))
}
