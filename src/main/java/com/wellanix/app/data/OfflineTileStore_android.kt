/*
 * Builds the tile store rooted at the app context's internal files directory.
 */
package com.wellanix.app.data

fun createOfflineTileStore(): OfflineTileStore =
    AndroidOfflineTileStore(AndroidPlatformContext.appContext.filesDir)
