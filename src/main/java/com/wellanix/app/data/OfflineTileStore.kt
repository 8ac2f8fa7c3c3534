package com.wellanix.app.data

/**
 * Offline map tile storage.
 */
interface OfflineTileStore {
    /** Download all tiles in the list, reporting progress through [onProgress]. */
    suspend fun downloadRegion(
        regionId: String,
        label: String,
        tiles: List<TileCoord>,
        onProgress: (done: Int, total: Int) -> Unit,
    ): OfflineRegion

    /** Returns cached bytes for a tile, or null if not stored. */
    suspend fun getTile(z: Int, x: Int, y: Int): ByteArray?

    /** True if this region is stored. */
    suspend fun hasRegion(regionId: String): Boolean

    /** List all stored regions. */
    suspend fun listRegions(): List<OfflineRegion>

    /**
     * Takes the same regionId that downloadRegion accepts and hasRegion checks.
     */
    suspend fun deleteRegion(regionId: String)
}
