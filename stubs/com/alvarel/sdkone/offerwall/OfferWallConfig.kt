// Stand-in for the offer-wall SDK (an ad service, served by no registry and not rebuilt).
package com.alvarel.sdkone.offerwall

import android.content.Context

class OfferWallConfig private constructor(val uniqueId: String, val fullscreenEnabled: Boolean) {
    class Builder(context: Context, appId: String) {
        private var uniqueId = ""
        private var fullscreenEnabled = true

        fun setUniqueId(uniqueId: String) = apply { this.uniqueId = uniqueId }

        fun setFullscreenEnabled(enabled: Boolean) = apply { fullscreenEnabled = enabled }

        fun build() = OfferWallConfig(uniqueId, fullscreenEnabled)
    }
}
