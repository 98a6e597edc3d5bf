/*
 * Wraps android.util.Log under one fixed tag, prefixing each message with its source's simple
 * class name. isLoggable checks the platform's level for that tag, so callers can skip building a
 * message.
 */
package com.taltator.addapptr.internal.module

import android.util.Log

/**
 * Writes the library's log under one tag, each message prefixed with its source's class name.
 */
object Logger {
    private const val TAG = "BannerAds"

    fun isLoggable(level: Int): Boolean = Log.isLoggable(TAG, level)

    fun v(source: Any, message: String) {
        Log.v(TAG, format(source, message))
    }

    fun d(source: Any, message: String) {
        Log.d(TAG, format(source, message))
    }

    fun w(source: Any, message: String) {
        Log.w(TAG, format(source, message))
    }

    fun w(source: Any, message: String, throwable: Throwable) {
        Log.w(TAG, format(source, message), throwable)
    }

    fun e(source: Any, message: String) {
        Log.e(TAG, format(source, message))
    }

    private fun format(source: Any, message: String): String {
        // A Class passed as the source is used as it is, so a static caller logs its own name
        // rather than Class.
        val sourceClass = source as? Class<*> ?: source.javaClass
        return sourceClass.simpleName + ": " + message
    }
}
