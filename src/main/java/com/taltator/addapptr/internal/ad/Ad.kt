package com.taltator.addapptr.internal.ad

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * A loaded banner ad holding the network's view. It expires one hour after it loaded.
 */
class Ad(view: View) {
    interface ExpirationListener {
        fun onAdExpired()
    }

    var view: View? = view
        private set
    var expirationListener: ExpirationListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private val expiration = Runnable { expirationListener?.onAdExpired() }

    init {
        handler.postDelayed(expiration, EXPIRATION_MILLIS)
    }

    fun destroy() {
        handler.removeCallbacks(expiration)
        view = null
    }

    companion object {
        const val EXPIRATION_MILLIS = 60 * 60 * 1000L
    }
}
