package com.wellanix.app.data

/**
 * Tiles are cached under the app cache directory and backed by an offline store.
 */
fun createTileLoader(): TileLoader = AndroidTileLoader(
    cacheDir = AndroidPlatformContext.appContext.cacheDir,
    offlineTileStore = createOfflineTileStore(),
)
