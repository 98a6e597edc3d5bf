/*
 * Keeps a first-in, first-out queue of ready banner layouts for one infeed banner placement and
 * tops it up to the configured size. fillCache works out how many slots are free and calls
 * requestAd once per slot. Each request's completion listener either adds the layout to
 * loadedBanners or schedules a ReloadRunnable, which calls fillCache again after retryInterval.
 * consume takes the head of the queue and refills, and an expiring layout is swapped for a fresh
 * request. The queue, the in-flight list and the retry list are guarded by the cache's own
 * monitor, and init must run before construction for its interval to apply.
 */
package com.taltator.addapptr

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import com.taltator.addapptr.internal.BannerCacheInternalDelegate
import com.taltator.addapptr.internal.InfeedConfigsHandler
import com.taltator.addapptr.internal.InfeedPlacementData
import com.taltator.addapptr.internal.ad.Ad
import com.taltator.addapptr.internal.module.Logger
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * BannerCache is a cache for an infeed Banner placement.
 * It preloads banners to a predefined size and delivers them on a
 * FIFO (first-in, first-out) basis.
 */
class BannerCache {
    /**
     * Interface for receiving delegate callbacks from a BannerCache.
     */
    interface CacheDelegate {
        /**
         * Called from the completion listener for the first successful load after construction, or
         * after a refreshing updateRequestConfiguration, and only while shouldNotifyDelegate is
         * true.
         */
        fun firstBannerLoaded()
    }

    /**
     * The cache's own configuration object, built from the caller's; updateRequestConfiguration
     * and destroy change its requestConfiguration and delegate.
     */
    private val configuration: BannerCacheConfiguration
    /**
     * Posts retry runnables on the constructing thread's looper, or on the main looper when that
     * thread has none.
     */
    private val handler: Handler
    /**
     * Ready layouts in arrival order; consume hands out the head.
     */
    internal val loadedBanners: Queue<BannerPlacementLayout> = LinkedList()
    /**
     * In-flight requests, counted against the target size until their completion listener removes
     * them.
     */
    private val runningRequests: MutableList<BannerRequest> = ArrayList()
    /**
     * Pending retries, also counted against the target size, so a failed request keeps its slot
     * until its retry fires.
     */
    private val bannerReloadRunnables: MutableList<Runnable> = ArrayList()
    /**
     * Null when placement creation failed; every public method then stops early through
     * checkDestroyedOrFailedToInitialize.
     */
    internal val bannerPlacement: InfeedBannerPlacement?
    private var destroyed = false
    /**
     * Consecutive failed loads; set back to 0 by any success and by onResume, and read by the
     * throttle in requestAd.
     */
    private var noFills = 0
    /**
     * True until the first successful load, and set to true again by a refreshing
     * updateRequestConfiguration.
     */
    private var shouldNotifyDelegate = true
    /**
     * Retry delay in milliseconds, taken from the companion value when the cache is constructed.
     */
    internal var retryInterval = 0
    /**
     * Time of the last consume that returned a banner; it starts at 0, so the first consume passes
     * any realistic minimum delay.
     */
    private var consumptionTimestamp: Long = 0

    /**
     * The default placement data asks for multiple banner sizes.
     */
    @JvmOverloads
    constructor(cacheConfiguration: BannerCacheConfiguration, infeedPlacementData: InfeedPlacementData = InfeedPlacementData(
        InfeedConfigsHandler(), BannerSize.MultipleSizes,
        false, true
    )) {
        retryInterval = onFailedBannerReloadInterval
        this.configuration = BannerCacheConfiguration(cacheConfiguration)
        handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        val bannerConfiguration = BannerConfiguration()
        // Ad spaces are counted by hand in consume rather than by the placement.
        bannerConfiguration.setManualAdSpaceCounting(true)
        val pair: Pair<InfeedBannerPlacement?, Boolean>? = AATKit.createBannerPlacementForCache(
            cacheConfiguration.placementName, bannerConfiguration, this, infeedPlacementData
        )
        // A null pair and a null placement inside the pair both leave bannerPlacement null, so the
        // cache does nothing.
        if (pair == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(
                    this,
                    "Failed to create banner placement with name:" + cacheConfiguration.placementName + " for banner cache:" + this + ", cache will not work."
                )
            }
            bannerPlacement = null
        } else {
            bannerPlacement = pair.first
            if (bannerPlacement == null) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(
                        this,
                        "Failed to create banner placement with name:" + cacheConfiguration.placementName + " for banner cache:" + this + ", cache will not work."
                    )
                }
            } else if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(
                    this,
                    "Created banner cache:" + this + " with placement name:" + cacheConfiguration.placementName
                )
            }
            // When the placement reports it can show at once, onResume starts filling the queue
            // straight away.
            val showImmediately: Boolean = pair.second
            if (showImmediately) {
                onResume()
            }
        }
    }

    /**
     * Sets the ImpressionListener.
     */
    fun setImpressionListener(impressionListener: ImpressionListener?) {
        if (checkDestroyedOrFailedToInitialize("setImpressionListener")) {
            return
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(
                this,
                "Setting impression listener " + impressionListener + " for cache " + this
            )
        }
        bannerPlacement?.impressionListener = impressionListener
    }

    /**
     * Sets the StatisticsListener.
     */
    fun setStatisticsListener(statisticsListener: AATKit.StatisticsListener?) {
        if (checkDestroyedOrFailedToInitialize("setStatisticsListener")) {
            return
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(
                this,
                "Setting statistics listener " + statisticsListener + " for cache " + this + "."
            )
        }
        bannerPlacement?.statisticsListener = statisticsListener
    }

    fun getImpressionListener(): ImpressionListener? {
        return bannerPlacement?.impressionListener
    }

    fun getStatisticsListener(): AATKit.StatisticsListener? {
        return bannerPlacement?.statisticsListener
    }

    /**
     * Updates the BannerRequestConfiguration for the BannerCache.
     * @param shouldRefresh controls if the cache will reload banners with the new settings
     */
    fun updateRequestConfiguration(
        requestConfiguration: BannerRequest?,
        shouldRefresh: Boolean
    ) {
        if (checkDestroyedOrFailedToInitialize("updateRequestConfiguration")) {
            return
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(
                this,
                "Updating request configuration with configuration:" + requestConfiguration + ", shouldRefresh:" + shouldRefresh + " for cache:" + this
            )
        }
        // The new settings are used by every later requestAd, because each request copies its
        // fields from configuration.requestConfiguration.
        configuration.requestConfiguration = requestConfiguration
        if (shouldRefresh) {
            shouldNotifyDelegate = true
            // Clearing and cancelling come before fillCache so the deficit is the full size; with
            // a size of 3, all three slots are requested again with the new settings.
            clearCache()
            cancelRunningRequests()
            fillCache()
        }
    }

    /**
     * Consume banner from cache.
     *
     * @return BannerPlacementLayout of first banner added to cache
     * by AATKit framework that was also not already consumed
     * by consuming code. Will return null if no banners are
     * loaded to the cache at the moment.
     */
    @Synchronized
    fun consume(): BannerPlacementLayout? {
        return consume(false)
    }

    /**
     * Consume banner from cache.
     *
     * @param force forces consumption of banner even if less than
     * minDelayMillis passed.
     * @return BannerPlacementLayout of the first banner added
     * to cache by the AATKit framework that was also not
     * already consumed by the consuming code. Will return null if
     * no banners are loaded to the cache at the moment.
     */
    @Synchronized
    fun consume(force: Boolean): BannerPlacementLayout? {
        return consume(true, force)
    }

    /**
     * shouldCountAdspace is false only for internal callers that count ad spaces themselves; the
     * public overloads pass true.
     */
    internal fun consume(shouldCountAdspace: Boolean, force: Boolean): BannerPlacementLayout? {
        if (checkDestroyedOrFailedToInitialize("consume")) {
            return null
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Called consume method with param force=$force")
        }
        val currentTimestamp = System.currentTimeMillis()
        var consumedBanner: BannerPlacementLayout? = null
        // With minDelayMillis 1000, a last consume at 10_000 and now 10_500, the difference of 500
        // is under the limit, so null is returned unless force is set.
        if (currentTimestamp - consumptionTimestamp < configuration.minDelayMillis && !force) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Minimum delay between \"consume\" calls not reached, returning null")
            }
        } else {
            if (shouldCountAdspace) {
                // The ad space is counted even when the queue turns out to be empty.
                bannerPlacement?.countAdSpace()
            }
            // poll returns null on an empty queue rather than throwing.
            consumedBanner = loadedBanners.poll()
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Consuming banner from cache:" + this + ", returning:" + consumedBanner)
            }
            // Refilling before returning lets the freed slot be requested at once.
            fillCache()
            consumedBanner?.let {
                // Once handed out, the layout no longer reports expiry to this cache, so
                // handleAdExpired cannot destroy a banner the caller holds.
                it.expirationListener = null
                // The timestamp moves only when a banner is returned, so empty polls do not
                // restart the delay.
                consumptionTimestamp = currentTimestamp
            }
        }
        return consumedBanner
    }

    /**
     * Destroys the BannerCache along with all the associated banners.
     */
    fun destroy() {
        if (checkDestroyedOrFailedToInitialize("destroy")) {
            return
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Destroying cache:" + this)
        }
        // Unregisters the cache, stops requests and retries, destroys the queued layouts, then
        // drops the delegate and request settings.
        AATKit.destroyBannerCache(this)
        cancelRunningRequests()
        clearCache()
        configuration.delegate = null
        configuration.requestConfiguration = null
        destroyed = true
    }

    /**
     * True while any request is in flight or any retry is pending.
     */
    internal val isRunning: Boolean
        get() {
            return !runningRequests.isEmpty() || !bannerReloadRunnables.isEmpty()
        }

    internal fun onResume() {
        // Resetting noFills lifts the failure throttle in requestAd.
        noFills = 0
        fillCache()
    }

    internal fun onPause() {
        // Loaded banners stay queued while paused; only requests and retries are stopped.
        cancelRunningRequests()
    }

    @Synchronized
    private fun fillCache() {
        // A null placement passes this check; requestAd's own checks still apply.
        if (bannerPlacement != null && !bannerPlacement.isActivityResumed) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Cannot fill cache, activity is paused")
            }
            return
        }
        // With size 5, 2 loaded, 1 running and 1 retry pending, count is 1; with the
        // extra-ad-at-start flag set it becomes 2.
        var count = configuration.size - loadedBanners.size - runningRequests.size - bannerReloadRunnables.size
        if (count > 0) {
            if (configuration.shouldCacheAdditionalAdAtStart()) {
                count++
            }
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Banner cache " + this + " will request:" + count + " banners.")
            }
            // The flag is cleared only when something is requested, so the extra ad is added at
            // most once.
            configuration.setShouldCacheAdditionalAdAtStart(false)
            for (i in 0 until count) {
                // Each requestAd may still return early because of the pause, destroy or throttle
                // checks.
                requestAd()
            }
        }
    }

    @Synchronized
    private fun clearCache() {
        for (banner in loadedBanners) {
            // Each queued layout is destroyed before the queue is emptied.
            banner.destroy()
        }
        loadedBanners.clear()
    }

    @Synchronized
    private fun cancelRunningRequests() {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Canceling running requests")
        }
        // Iterating a copy keeps the loop independent of any changes made to runningRequests while
        // cancelling.
        val runningRequestsCopy = ArrayList(runningRequests)
        runningRequests.clear()
        for (runningRequest in runningRequestsCopy) {
            bannerPlacement?.cancel(runningRequest)
        }
        for (runnable in bannerReloadRunnables) {
            // Removing the callbacks keeps pending retries from firing after cancellation.
            handler.removeCallbacks(runnable)
        }
        bannerReloadRunnables.clear()
    }

    /**
     * Returns true, and logs, when the placement is missing or the cache is destroyed.
     */
    private fun checkDestroyedOrFailedToInitialize(methodName: String): Boolean {
        return if (bannerPlacement == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(
                    this,
                    "Cannot execute method $methodName, BannerCache was not created properly."
                )
            }
            true
        } else {
            if (destroyed && Logger.isLoggable(Log.WARN)) {
                Logger.w(
                    this,
                    "Cannot execute method $methodName, BannerCache is already destroyed!"
                )
            }
            destroyed
        }
    }

    @Synchronized
    private fun handleAdExpired(expiredBanner: BannerPlacementLayout) {
        if (destroyed) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Ad expiration ignored, banner cache has been destroyed")
            }
            return
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Ad has expired ad will be removed from cache")
        }
        // The expired layout leaves the queue and is destroyed.
        loadedBanners.remove(expiredBanner)
        expiredBanner.destroy()
        // The replacement is requested directly, without fillCache's deficit count.
        if (bannerPlacement != null && bannerPlacement.isActivityResumed) {
            requestAd()
        }
    }

    @Synchronized
    private fun requestAd() {
        if (bannerPlacement != null && !bannerPlacement.isActivityResumed) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Cannot request ad, activity is paused")
            }
            return
        }
        if (destroyed) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Cannot request ad, cache is destroyed")
            }
            return
        }
        // With size 2, noFills 2 and one retry pending, no request is made. When nothing is in
        // flight or pending, one request still goes through, so repeated failures leave a single
        // retry chain.
        if (noFills >= configuration.size && runningRequests.size + bannerReloadRunnables.size >= 1) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(
                    this,
                    "Ad will not be requested due to number of failed requests:$noFills and reload request already being posted (Running requests: " + runningRequests.size + ", reload runnables posted: " + bannerReloadRunnables.size + ")."
                )
            }
            return
        }
        // Every request field is copied from the current requestConfiguration and is null when
        // none is set.
        val bannerRequest = BannerRequest(configuration.requestConfiguration?.delegate)
        bannerRequest.bannerSizes = configuration.requestConfiguration?.bannerSizes
        bannerRequest.targetingInformation = configuration.requestConfiguration?.targetingInformation
        bannerRequest.contentTargetingUrl = configuration.requestConfiguration?.contentTargetingUrl
        // The request is recorded before it starts, so its slot counts even if completion arrives
        // immediately.
        runningRequests.add(bannerRequest)
        bannerPlacement?.requestAd(bannerRequest, createRequestCompletionListener(bannerRequest))
    }

    private fun createRequestCompletionListener(bannerRequest: BannerRequest): BannerRequestCompletionListener {
        return object : BannerRequestCompletionListener {
            override fun onRequestCompleted(
                layout: BannerPlacementLayout?,
                requestError: BannerRequestError?
            ) {
                // Uses the same monitor as the @Synchronized methods, so the queue and counters
                // change together with them.
                synchronized(this@BannerCache) {
                    runningRequests.remove(bannerRequest)
                    if (layout != null) {
                        noFills = 0
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            Logger.v(this@BannerCache, "Banner:$layout added to cache:${this@BannerCache}")
                        }
                        // The expiration listener lets an unconsumed layout remove itself from the
                        // queue when it expires.
                        layout.expirationListener = BannerCacheExpirationListener(this@BannerCache, layout)
                        loadedBanners.add(layout)
                        // The public delegate hears only about the first success; later successes
                        // go to a BannerCacheInternalDelegate, if the delegate is one.
                        if (shouldNotifyDelegate && configuration.delegate != null) {
                            if (Logger.isLoggable(Log.VERBOSE)) {
                                Logger.v(
                                    this@BannerCache,
                                    "Banner cache:${this@BannerCache} notifying delegate:" + configuration.delegate
                                )
                            }
                            configuration.delegate?.firstBannerLoaded()
                        } else {
                            (configuration.delegate as? BannerCacheInternalDelegate)?.bannerAdLoaded()
                        }
                        shouldNotifyDelegate = false
                        // Each success triggers another fillCache, so loading continues until the
                        // deficit reaches 0.
                        fillCache()
                    } else if (!bannerRequest.isCancelled) {
                        val delegate = configuration.delegate
                        if (delegate is BannerCacheInternalDelegate) {
                            delegate.bannerAdFailedToLoad()
                        }
                        noFills += 1
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            val errorMessage = requestError?.message
                            Logger.v(
                                this@BannerCache,
                                "Failed to load banner for queue, error:$errorMessage"
                            )
                        }
                        // The retry is recorded before it is posted, so fillCache counts its slot
                        // until the runnable runs.
                        val reloadRunnable: Runnable = ReloadRunnable(this@BannerCache)
                        bannerReloadRunnables.add(reloadRunnable)
                        handler.postDelayed(reloadRunnable, retryInterval.toLong())
                    }
                }
            }
        }
    }

    override fun toString(): String {
        return "BannerCache{configuration=$configuration}"
    }

    /**
     * Removes itself from the pending list before refilling, so its slot is freed for fillCache;
     * if it is not in the list, it only logs.
     */
    private class ReloadRunnable(private val bannerCache: BannerCache) : Runnable {
        override fun run() {
            synchronized(bannerCache) {
                val hadThisRunnable = bannerCache.bannerReloadRunnables.remove(this)
                if (hadThisRunnable) {
                    bannerCache.fillCache()
                } else {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(
                            bannerCache,
                            "Failed to remove runnable from waiting list."
                        )
                    }
                }
            }
        }
    }

    /**
     * Weak references keep the listener from holding the cache or the layout in memory.
     */
    private class BannerCacheExpirationListener(
        cache: BannerCache,
        layout: BannerPlacementLayout,
    ) : Ad.ExpirationListener {
        private val cache = WeakReference(cache)
        private val layout = WeakReference(layout)

        override fun onAdExpired() {
            val layout = layout.get()
            val cache = cache.get()
            if (cache == null || layout == null) {
                Logger.e(this, "Could not use invalid weakref")
                return
            }
            cache.handleAdExpired(layout)
        }
    }

    companion object {
        /**
         * Default retry delay in milliseconds.
         */
        private const val ON_FAILED_BANNER_RELOAD_INTERVAL_DEFAULT = 10000
        private const val BANNER_CACHE_RELOAD_INTERVAL_METADATA_TAG =
            "com.taltator.addapptr.banner_cache_reload_interval"

        private var onFailedBannerReloadInterval = ON_FAILED_BANNER_RELOAD_INTERVAL_DEFAULT

        /**
         * Reads the retry delay in seconds from the manifest's application meta-data; a value of
         * 15 becomes 15000 ms. A missing key reads as 0 and keeps the default. Any exception, such
         * as missing meta-data, is logged and the default is kept.
         */
        internal fun init(application: Application) {
            try {
                val appInfo: ApplicationInfo = application.packageManager.getApplicationInfo(
                    application.packageName, PackageManager.GET_META_DATA
                )
                val bundle = appInfo.metaData
                val reloadIntervalSeconds = bundle.getInt(BANNER_CACHE_RELOAD_INTERVAL_METADATA_TAG)
                if (reloadIntervalSeconds > 0) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v(
                            BannerCache::class.java,
                            "Found value:" + reloadIntervalSeconds + " for BannerCache banner reload interval."
                        )
                    }
                    onFailedBannerReloadInterval = reloadIntervalSeconds * 1000
                } else {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v(
                            BannerCache::class.java,
                            "No value for BannerCache banner reload interval found."
                        )
                    }
                }
            } catch (ex: Exception) {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(
                        BannerCache::class.java,
                        "Exception when looking for BannerCache banner reload interval in manifest",
                        ex
                    )
                }
            }
        }
    }
}
