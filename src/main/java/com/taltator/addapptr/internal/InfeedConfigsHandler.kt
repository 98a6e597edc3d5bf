package com.taltator.addapptr.internal

import android.content.Context
import adnetwork.StandInAdNetwork
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.ad.Ad

/**
 * The placement's way to the ad network.
 */
class InfeedConfigsHandler {
    /**
     * Loads a banner of the first fixed size asked for (320x53 when there is none) and hands back
     * the Ad, or null with the network's no-fill reason.
     */
    fun loadBanner(
        context: Context,
        sizes: Set<BannerSize>,
        targeting: Map<String, List<String>>?,
        contentUrl: String?,
        completion: (Ad?, String?) -> Unit
    ) {
        val size = sizes.firstOrNull { it != BannerSize.MultipleSizes } ?: BannerSize.Banner320x53
        StandInAdNetwork.loadBanner(context, size.width, size.height, targeting, contentUrl) { view, noFillReason ->
            completion(view?.let { Ad(it) }, noFillReason)
        }
    }
}
