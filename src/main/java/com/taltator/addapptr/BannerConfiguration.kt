package com.taltator.addapptr

/**
 * Settings of a banner placement. With manual ad space counting an ad space is counted only
 * through the placement's countAdSpace(), otherwise once for each request.
 */
class BannerConfiguration {
    internal var manualAdSpaceCounting = false
        private set

    fun setManualAdSpaceCounting(manualAdSpaceCounting: Boolean) {
        this.manualAdSpaceCounting = manualAdSpaceCounting
    }
}
