package com.taltator.addapptr

import android.content.Context
import android.widget.FrameLayout
import com.taltator.addapptr.internal.ad.Ad

/**
 * The view that shows one loaded banner. The first time it is attached to a window it counts an
 * impression for its placement.
 */
class BannerPlacementLayout internal constructor(
    context: Context,
    private var ad: Ad?,
    private val placement: InfeedBannerPlacement
) : FrameLayout(context) {
    private var impressionCounted = false

    init {
        addView(ad?.view)
    }

    var expirationListener: Ad.ExpirationListener?
        get() = ad?.expirationListener
        set(value) {
            ad?.expirationListener = value
        }

    fun destroy() {
        removeAllViews()
        ad?.destroy()
        ad = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!impressionCounted) {
            impressionCounted = true
            placement.impressionListener?.didCountImpression(placement.name)
        }
    }
}
