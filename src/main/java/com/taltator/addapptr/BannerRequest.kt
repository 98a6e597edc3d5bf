package com.taltator.addapptr

/**
 * One banner request: the sizes asked for, the targeting and the content URL handed on to the ad network.
 */
class BannerRequest(val delegate: BannerRequestDelegate?) {
    var bannerSizes: Set<BannerSize>? = null
    var targetingInformation: Map<String, List<String>>? = null
    var contentTargetingUrl: String? = null
    var isCancelled = false
        internal set

    override fun toString(): String {
        return "BannerRequest{bannerSizes=$bannerSizes, targetingInformation=$targetingInformation, contentTargetingUrl=$contentTargetingUrl}"
    }
}

interface BannerRequestDelegate

interface BannerRequestCompletionListener {
    fun onRequestCompleted(layout: BannerPlacementLayout?, requestError: BannerRequestError?)
}

class BannerRequestError(val message: String)

interface ImpressionListener {
    fun didCountImpression(placementName: String)
}
