/*
 * Runs a small app under Robolectric. ExampleApplication calls AATKit.init at start-up.
 * ExampleActivity builds a three-banner cache, shows a banner when the first one loads and adds
 * one more for each press of its button. ExampleRun presses the button three times, two simulated
 * seconds apart, and prints the text and dp size of each list entry. It then pauses, stops and
 * destroys the activity, which destroys the cache.
 */
package com.taltator.addapptr.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.BannerCache
import com.taltator.addapptr.BannerCacheConfiguration
import com.taltator.addapptr.BannerPlacementLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/** The example app starts the library once, at its start. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Calling init in Application.onCreate puts it before any activity, so the cache made in
        // ExampleActivity.onCreate gets its placement.
        AATKit.init(this)
    }
}

/** The example screen: a list of infeed banners, one more each time "Next banner" is pressed. */
class ExampleActivity : Activity(), BannerCache.CacheDelegate {
    lateinit var list: LinearLayout
    private var bannerCache: BannerCache? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        val next = Button(this)
        next.text = "Next banner"
        next.setOnClickListener { showNextBanner() }
        list.addView(next)
        setContentView(ScrollView(this).apply { addView(list) })
        val configuration = BannerCacheConfiguration("InfeedExample", 3)
        configuration.delegate = this
        // The cache is built in onCreate, before the activity resumes; loading starts with the
        // resume.
        bannerCache = BannerCache(configuration)
    }

    /**
     * Showing a banner on the first load means the list holds one before any press.
     */
    override fun firstBannerLoaded() {
        showNextBanner()
    }

    private fun showNextBanner() {
        // consume returns null when no banner is loaded, and the press then adds nothing.
        bannerCache?.consume()?.let { list.addView(it) }
    }

    override fun onDestroy() {
        bannerCache?.destroy()
        super.onDestroy()
    }
}

/** Starts the example under Robolectric as its Android host, presses the button and prints the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        // Library logs at every level go to standard output during the run. Output is switched off
        // again before the screen listing.
        ShadowLog.stream = System.out
        ShadowLog.setLoggable("BannerAds", Log.VERBOSE)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val list = controller.get().list
        repeat(3) {
            // Two simulated seconds between presses let the cache's refill loads answer.
            looper.idleFor(2, TimeUnit.SECONDS)
            list.getChildAt(0).performClick()
        }
        looper.idle()
        ShadowLog.stream = null
        println("Screen:")
        val density = controller.get().resources.displayMetrics.density
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            // Index 0 is the button. Banners are unwrapped to the network's view inside their
            // layout, and the cast to TextView holds for both, since Button is a TextView. Pixels
            // divided by density give dp, so a 320x53 banner prints as 320x53.
            val banner = (child as? BannerPlacementLayout)?.getChildAt(0) ?: child
            println("  " + (banner as TextView).text + " (" + (banner.width / density).toInt() + "x" + (banner.height / density).toInt() + " dp)")
        }
        controller.pause().stop().destroy()
    }
}
