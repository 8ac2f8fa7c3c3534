package com.wellanix.app.data

/**
 * Android actual: creates an [AndroidConnectivityObserver] using the
 * application context from [AndroidPlatformContext].
 */
actual fun createConnectivityObserver(): ConnectivityObserver =
    AndroidConnectivityObserver(AndroidPlatformContext.appContext)
