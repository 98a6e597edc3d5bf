/*
 * Bundles the configs handler, the default banner size and two flags for one placement.
 */
package com.taltator.addapptr.internal

import com.taltator.addapptr.BannerSize

class InfeedPlacementData(
    val configsHandler: InfeedConfigsHandler,
    val bannerSize: BannerSize,
    val firstFlag: Boolean,
    val secondFlag: Boolean
)
