package com.taltator.addapptr

/**
 * Banner sizes in dp. MultipleSizes takes any size the network has.
 */
enum class BannerSize(val width: Int, val height: Int) {
    MultipleSizes(0, 0),
    Banner320x53(320, 53),
    Banner300x250(300, 250)
}
