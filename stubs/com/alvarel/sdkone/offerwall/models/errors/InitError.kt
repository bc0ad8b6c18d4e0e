// Stand-in for the offer-wall SDK (an ad service, served by no registry and not rebuilt).
package com.alvarel.sdkone.offerwall.models.errors

class InitError(val message: String)
