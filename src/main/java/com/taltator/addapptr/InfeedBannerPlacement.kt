/*
 * Turns a BannerRequest into a BannerPlacementLayout. requestAd counts an ad space unless manual
 * counting is on, picks the sizes, asks the configs handler for a banner and wraps the result.
 * Cancelling only sets a flag on the request, which is checked when the load answers.
 */
package com.taltator.addapptr

import android.content.Context
import com.taltator.addapptr.internal.InfeedPlacementData

/**
 * An infeed banner placement: loads banners through its configs handler and counts ad spaces.
 */
class InfeedBannerPlacement internal constructor(
    private val context: Context,
    val name: String,
    private val configuration: BannerConfiguration,
    private val placementData: InfeedPlacementData
) {
    var impressionListener: ImpressionListener? = null
    var statisticsListener: AATKit.StatisticsListener? = null
    val isActivityResumed: Boolean
        get() = AATKit.isActivityResumed

    /**
     * Loads a banner for the request. The listener is always called later on the main looper.
     */
    fun requestAd(request: BannerRequest, listener: BannerRequestCompletionListener) {
        if (!configuration.manualAdSpaceCounting) {
            countAdSpace()
        }
        // A request without sizes uses the placement's own size; for example, null bannerSizes
        // with Banner300x250 data loads a 300x250 banner.
        val sizes = request.bannerSizes ?: setOf(placementData.bannerSize)
        placementData.configsHandler.loadBanner(
            context, sizes, request.targetingInformation, request.contentTargetingUrl
        ) { ad, noFillReason ->
            if (request.isCancelled) {
                // A cancelled load's ad is destroyed, and the listener gets null for both the
                // layout and the error.
                ad?.destroy()
                listener.onRequestCompleted(null, null)
            } else if (ad == null) {
                listener.onRequestCompleted(null, BannerRequestError(noFillReason ?: "No fill"))
            } else {
                listener.onRequestCompleted(BannerPlacementLayout(context, ad, this), null)
            }
        }
    }

    fun cancel(request: BannerRequest) {
        // The network load keeps running; only its result is dropped in requestAd's callback.
        request.isCancelled = true
    }

    fun countAdSpace() {
        statisticsListener?.countedAdSpace(name)
    }
}
