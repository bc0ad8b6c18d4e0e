// Stand-in for the offer-wall SDK (an ad service, served by no registry and not rebuilt): init
// answers the init listener, launch answers the offer-wall listener; launch before init fails.
package com.alvarel.sdkone.offerwall

import android.app.Activity
import com.alvarel.sdkone.offerwall.models.OfferWallInitListener
import com.alvarel.sdkone.offerwall.models.OfferWallListener
import com.alvarel.sdkone.offerwall.models.errors.InitError

object OfferWall {
    private var config: OfferWallConfig? = null

    @JvmStatic
    fun init(config: OfferWallConfig, listener: OfferWallInitListener) {
        if (config.uniqueId.isBlank()) {
            listener.onInitFailed(InitError("A unique user id is required."))
            return
        }
        this.config = config
        listener.onInitSuccess()
    }

    @JvmStatic
    fun launch(activity: Activity, listener: OfferWallListener) {
        if (config == null) {
            listener.onFailed("The offer wall is not initialised.")
            return
        }
        listener.onOfferWallShowed()
        listener.onOfferWallClosed()
    }
}
