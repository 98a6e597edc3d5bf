/*
 * Checks BannerCache under Robolectric against StandInAdNetwork, which answers on the main looper.
 * Each test builds a cache, usually through start, and then advances the looper's simulated clock
 * with idle. Network answers, retries and expirations only run as simulated time passes. One
 * Recorder counts every callback the cache and placement make.
 */
package com.taltator.addapptr

import adnetwork.StandInAdNetwork
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.taltator.addapptr.internal.BannerCacheInternalDelegate
import com.taltator.addapptr.internal.ad.Ad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.taltator.addapptr"])
class BannerCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private val delegate = Recorder()
    private lateinit var activity: ActivityController<Activity>

    /**
     * One object serves as cache delegate, impression listener and statistics listener, so tests
     * can assert exact counts for each callback.
     */
    class Recorder : BannerCacheInternalDelegate, ImpressionListener, AATKit.StatisticsListener {
        var first = 0; var loaded = 0; var failed = 0; var impressions = 0; var adSpaces = 0
        override fun firstBannerLoaded() { first++ }
        override fun bannerAdLoaded() { loaded++ }
        override fun bannerAdFailedToLoad() { failed++ }
        override fun didCountImpression(placementName: String) { impressions++ }
        override fun countedAdSpace(placementName: String) { adSpaces++ }
    }

    /**
     * AATKit is a process-wide object, so each test clears its application, cache list and resumed
     * flag, as well as the network's no-fill reason. Reflection sets BannerCache's private static
     * onFailedBannerReloadInterval to 10000, the value the retry tests wait on.
     */
    @Before
    fun reset() {
        AATKit.application = null
        AATKit.bannerCaches.clear()
        AATKit.isActivityResumed = false
        StandInAdNetwork.noFillReason = null
        BannerCache::class.java.getDeclaredField("onFailedBannerReloadInterval").apply { isAccessible = true }.setInt(null, 10000)
    }

    /**
     * Writes the reload interval, in seconds, into the app's manifest metadata as Robolectric's
     * package manager holds it.
     */
    private fun setReloadMetaData(seconds: Int) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putInt("com.taltator.addapptr.banner_cache_reload_interval", seconds) }
    }

    /**
     * init runs first and the activity is resumed before the cache is built, so the cache starts
     * loading at once. The configure block runs after the delegate is set, and the final idle lets
     * the first loads answer.
     */
    private fun start(size: Int, configure: BannerCacheConfiguration.() -> Unit = {}): BannerCache {
        AATKit.init(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        val configuration = BannerCacheConfiguration("Infeed", size)
        configuration.delegate = delegate
        configuration.configure()
        return BannerCache(configuration).also { idle() }
    }

    /**
     * Runs the main looper tasks that fall due within millis of simulated time; 0 runs only the
     * tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /**
     * Joins every message logged under the library's tag.
     */
    private fun log() = ShadowLog.getLogsForTag("BannerAds").joinToString("\n") { it.msg }

    /**
     * A metadata value of 5 becomes a retryInterval of 5000 ms. A cache made while no activity is
     * resumed loads nothing until one resumes, and then it fills to its size of 2.
     */
    @Test
    fun startReadsReloadIntervalAndFollowsActivities() {
        setReloadMetaData(5)
        AATKit.init(app)
        val cache = BannerCache(BannerCacheConfiguration("Infeed", 2))
        assertEquals(5000, cache.retryInterval)
        idle()
        assertEquals(0, cache.loadedBanners.size)
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        idle()
        assertEquals(2, cache.loadedBanners.size)
    }

    /**
     * Both absent metadata and a metadata value of 0 leave the 10000 ms default in place.
     */
    @Test
    fun missingOrZeroReloadIntervalKeepsDefault() {
        AATKit.init(app)
        assertEquals(10000, BannerCache(BannerCacheConfiguration("Infeed", 1)).retryInterval)
        setReloadMetaData(0)
        AATKit.init(app)
        assertEquals(10000, BannerCache(BannerCacheConfiguration("Infeed", 1)).retryInterval)
    }

    /**
     * With the extra banner the cache holds 3 + 1 = 4. firstBannerLoaded fires once and
     * bannerAdLoaded fires for the other three loads. After two consumes the cache refills to 3,
     * not 4, so the extra banner is loaded only at start.
     */
    @Test
    fun fillsWithExtraBannerOnceAndNotifiesFirstLoadOnce() {
        val cache = start(3) { setShouldCacheAdditionalAdAtStart(true) }
        assertEquals(4, cache.loadedBanners.size)
        assertEquals(1, delegate.first)
        assertEquals(3, delegate.loaded)
        cache.consume(true)
        cache.consume(true)
        idle()
        assertEquals(3, cache.loadedBanners.size)
    }

    /**
     * Banners come out oldest first and each consume counts one ad space. The refill goes to the
     * back, so the third original banner is still next.
     */
    @Test
    fun consumeHandsOutFirstInFirstOutAndCountsAdSpaces() {
        val cache = start(3)
        cache.setStatisticsListener(delegate)
        val loaded = cache.loadedBanners.toList()
        assertSame(loaded[0], cache.consume())
        assertSame(loaded[1], cache.consume())
        assertEquals(2, delegate.adSpaces)
        idle()
        assertEquals(3, cache.loadedBanners.size)
        assertSame(loaded[2], cache.consume())
    }

    /**
     * With a 1000 ms delay, a consume 500 ms after the last one returns null. A forced consume
     * still returns a banner and starts the delay again, so the next unforced consume also needs
     * 500 + 500 ms. Only the three non-null consumes count ad spaces.
     */
    @Test
    fun minDelayHoldsBackConsumeUnlessForced() {
        val cache = start(3) { minDelayMillis = 1000 }
        cache.setStatisticsListener(delegate)
        idle(1000) // Robolectric's clock starts near 0; an app's clock is far past the delay
        assertTrue(cache.consume() != null)
        idle(500)
        assertNull(cache.consume())
        assertTrue(cache.consume(true) != null)
        idle(500)
        assertNull(cache.consume())
        idle(500)
        assertTrue(cache.consume() != null)
        assertEquals(3, delegate.adSpaces)
    }

    @Test
    fun updateRequestConfigurationRefreshesWithNewRequest() {
        val cache = start(2)
        val old = cache.loadedBanners.toList()
        val request = BannerRequest(null)
        request.bannerSizes = setOf(BannerSize.Banner300x250)
        request.targetingInformation = mapOf("topic" to listOf("sports"))
        request.contentTargetingUrl = "https://example.com/article"
        // Passing true drops the loaded banners at once; the old banner's layout has no child
        // left.
        cache.updateRequestConfiguration(request, true)
        assertEquals(0, old[0].childCount)
        idle()
        assertEquals(2, cache.loadedBanners.size)
        val density = app.resources.displayMetrics.density
        // The refill uses the new request's sizes, so its view is 250 dp high, which is 250 ×
        // density in pixels.
        assertEquals((250 * density).toInt(), cache.loadedBanners.peek()!!.getChildAt(0).layoutParams.height)
        assertEquals(request.targetingInformation, StandInAdNetwork.lastTargeting)
        assertEquals(request.contentTargetingUrl, StandInAdNetwork.lastContentUrl)
        // Reloading after the update fires firstBannerLoaded a second time.
        assertEquals(2, delegate.first)
    }

    @Test
    fun impressionCountedOnceWhenShown() {
        val cache = start(1)
        cache.setImpressionListener(delegate)
        val banner = cache.consume()!!
        activity.get().setContentView(banner)
        activity.get().setContentView(android.widget.FrameLayout(app))
        activity.get().setContentView(banner)
        // Attaching the same layout twice counts one impression, because BannerPlacementLayout
        // counts only its first attach.
        assertEquals(1, delegate.impressions)
    }

    /**
     * Both start-up loads fail at once. No retry runs before 10000 ms, and then exactly one retry
     * runs every 10000 ms (3, then 4 failures, not 2 more each time). When fill returns, the next
     * retry succeeds and the cache fills to 2.
     */
    @Test
    fun failedLoadsRetryAfterIntervalAndCapPendingRequests() {
        StandInAdNetwork.noFillReason = "no inventory"
        val cache = start(2)
        assertEquals(2, delegate.failed)
        idle(9999)
        assertEquals(2, delegate.failed)
        idle(1)
        assertEquals(3, delegate.failed)
        idle(10000)
        assertEquals(4, delegate.failed)
        StandInAdNetwork.noFillReason = null
        idle(10000)
        assertEquals(1, delegate.first)
        assertEquals(2, cache.loadedBanners.size)
    }

    /**
     * After EXPIRATION_MILLIS the consumed banner keeps its view, while the queued banners are
     * destroyed and replaced by new ones. While paused, expired banners are removed but not
     * replaced, so the cache refills only after the resume.
     */
    @Test
    fun expiredBannerIsReplacedOnlyWhileResumed() {
        val cache = start(2)
        val consumed = cache.consume()!!
        idle()
        val queued = cache.loadedBanners.toList()
        idle(Ad.EXPIRATION_MILLIS)
        assertEquals(1, consumed.childCount)
        assertEquals(0, queued[0].childCount)
        assertEquals(2, cache.loadedBanners.size)
        assertTrue(cache.loadedBanners.none { it in queued })
        activity.pause()
        idle(Ad.EXPIRATION_MILLIS)
        assertEquals(0, cache.loadedBanners.size)
        activity.resume()
        idle()
        assertEquals(2, cache.loadedBanners.size)
    }

    /**
     * Pausing stops the refill after a consume. A retry that is due while paused does not load,
     * even though fill is back, so the cache stays at 1 until the next resume.
     */
    @Test
    fun pauseCancelsRequestsAndRetriesAndKeepsBanners() {
        val cache = start(2)
        cache.consume(true)
        activity.pause()
        idle()
        assertEquals(1, cache.loadedBanners.size)
        StandInAdNetwork.noFillReason = "no inventory"
        activity.resume()
        idle()
        activity.pause()
        StandInAdNetwork.noFillReason = null
        idle(10000)
        assertEquals(1, cache.loadedBanners.size)
        activity.resume()
        idle()
        assertEquals(2, cache.loadedBanners.size)
    }

    /**
     * destroy releases the queued banner's view, empties the cache and unregisters it from AATKit.
     * Later lifecycle events load nothing, and consume returns null and logs the destroyed
     * message.
     */
    @Test
    fun destroyReleasesBannersAndLaterCallsReturnEarly() {
        val cache = start(2)
        val banners = cache.loadedBanners.toList()
        cache.consume(true)
        cache.destroy()
        idle()
        assertEquals(0, banners[1].childCount)
        assertEquals(0, cache.loadedBanners.size)
        assertTrue(cache !in AATKit.bannerCaches)
        activity.pause().resume()
        idle()
        assertEquals(0, cache.loadedBanners.size)
        assertNull(cache.consume(true))
        assertTrue(log().contains("Cannot execute method consume, BannerCache is already destroyed!"))
    }

    /**
     * A cache built before init logs that it will not work and stays empty, even after init and a
     * resumed activity.
     */
    @Test
    fun cacheMadeBeforeInitDoesNotWork() {
        val cache = BannerCache(BannerCacheConfiguration("Infeed", 2))
        assertTrue(log().contains("cache will not work"))
        AATKit.init(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        idle()
        assertNull(cache.consume(true))
        assertEquals(0, cache.loadedBanners.size)
    }
}
