/*
 * Carries a cache's settings. The placement name and target size are fixed at construction; the
 * minimum delay between consumes, the request template, the delegate and the start-up extra banner
 * can be changed. The copy constructor copies all six fields, so later changes to the original's
 * fields do not reach the copy, though the request and delegate objects stay shared.
 */
package com.taltator.addapptr

/**
 * Settings of a BannerCache: its infeed placement's name and how many banners it keeps loaded.
 */
class BannerCacheConfiguration(val placementName: String, val size: Int) {
    /**
     * Minimum milliseconds between two unforced consume calls; 0 means consumes are never held
     * back.
     */
    var minDelayMillis = 0
    var requestConfiguration: BannerRequest? = null
    var delegate: BannerCache.CacheDelegate? = null
    private var shouldCacheAdditionalAdAtStart = false

    constructor(configuration: BannerCacheConfiguration) : this(configuration.placementName, configuration.size) {
        minDelayMillis = configuration.minDelayMillis
        requestConfiguration = configuration.requestConfiguration
        delegate = configuration.delegate
        shouldCacheAdditionalAdAtStart = configuration.shouldCacheAdditionalAdAtStart
    }

    fun shouldCacheAdditionalAdAtStart(): Boolean = shouldCacheAdditionalAdAtStart

    fun setShouldCacheAdditionalAdAtStart(shouldCacheAdditionalAdAtStart: Boolean) {
        this.shouldCacheAdditionalAdAtStart = shouldCacheAdditionalAdAtStart
    }

    override fun toString(): String {
        return "BannerCacheConfiguration{placementName='$placementName', size=$size, minDelayMillis=$minDelayMillis, " +
            "requestConfiguration=$requestConfiguration, delegate=$delegate, shouldCacheAdditionalAdAtStart=$shouldCacheAdditionalAdAtStart}"
    }
}
