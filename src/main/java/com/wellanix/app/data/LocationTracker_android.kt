package com.wellanix.app.data

/** Returns the Android GPS tracker. */
fun createLocationTracker(): LocationTracker {
    // Builds a new tracker on each call; nothing here caches or shares one.
    return AndroidLocationTracker(AndroidPlatformContext.appContext)
}
