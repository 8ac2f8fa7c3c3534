package com.wellanix.app.data

/**
 * Android: creates an [AndroidConnectivityObserver] using the
 * application context from [AndroidPlatformContext].
 */
fun createConnectivityObserver(): ConnectivityObserver =
    AndroidConnectivityObserver(AndroidPlatformContext.appContext)
