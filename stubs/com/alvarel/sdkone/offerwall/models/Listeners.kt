// Stand-in for the offer-wall SDK (an ad service, served by no registry and not rebuilt).
package com.alvarel.sdkone.offerwall.models

import com.alvarel.sdkone.offerwall.models.errors.InitError

interface OfferWallInitListener {
    fun onInitSuccess()
    fun onInitFailed(error: InitError)
}

interface OfferWallListener {
    fun onOfferWallShowed()
    fun onOfferWallClosed()
    fun onRewardClaimed(status: Reward)
    fun onFailed(error: String)
}

class Reward
