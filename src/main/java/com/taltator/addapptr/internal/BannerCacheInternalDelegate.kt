package com.taltator.addapptr.internal

import com.taltator.addapptr.BannerCache

/**
 * A cache delegate that also hears of every load after the first and of every failed load.
 */
interface BannerCacheInternalDelegate : BannerCache.CacheDelegate {
    fun bannerAdLoaded()
    fun bannerAdFailedToLoad()
}
