/*
 * Holds process-wide state: the Application passed to init, the list of live banner caches and
 * whether an activity is resumed right now. init registers lifecycle callbacks that set the
 * resumed flag and pass each resume and pause on to every registered cache. A cache calls
 * createBannerPlacementForCache to get its placement. That call registers the cache and returns
 * the current resumed flag, so the cache starts in the matching state. destroyBannerCache
 * unregisters the cache. init must run before any cache is made, or placement creation logs an
 * error and returns null.
 */
package com.taltator.addapptr

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import android.util.Pair
import com.taltator.addapptr.internal.InfeedPlacementData
import com.taltator.addapptr.internal.module.Logger

/**
 * The library's entry point. An app calls init once, from then on the library follows its activities.
 */
object AATKit {
    interface StatisticsListener {
        fun countedAdSpace(placementName: String)
    }

    internal var application: Application? = null
    internal val bannerCaches: MutableList<BannerCache> = ArrayList()
    /**
     * Follows the last resume or pause of any activity, so it is true from an activity's resume
     * until the next pause.
     */
    internal var isActivityResumed = false

    fun init(application: Application) {
        this.application = application
        BannerCache.init(application)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                isActivityResumed = true
                // Iterating a copy lets a cache's callback add or remove entries in bannerCaches
                // without a ConcurrentModificationException.
                ArrayList(bannerCaches).forEach { it.onResume() }
            }

            override fun onActivityPaused(activity: Activity) {
                isActivityResumed = false
                ArrayList(bannerCaches).forEach { it.onPause() }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    internal fun createBannerPlacementForCache(
        placementName: String,
        configuration: BannerConfiguration,
        cache: BannerCache,
        infeedPlacementData: InfeedPlacementData
    ): Pair<InfeedBannerPlacement?, Boolean>? {
        // The local copy of the mutable property lets the null check smart-cast it.
        val application = application
        if (application == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "AATKit.init has not been called, cannot create placement:$placementName")
            }
            return null
        }
        val placement = InfeedBannerPlacement(application, placementName, configuration, infeedPlacementData)
        bannerCaches.add(cache)
        // The second value tells the new cache whether to start loading at once or wait for the
        // next resume.
        return Pair(placement, isActivityResumed)
    }

    internal fun destroyBannerCache(cache: BannerCache) {
        bannerCaches.remove(cache)
    }
}
