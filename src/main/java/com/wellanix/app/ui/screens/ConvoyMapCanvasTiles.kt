/*
 * Fetches the 7x7 block of map tiles around the center point at an integer zoom and stores each
 * loaded bitmap in a shared snapshot map keyed by provider, zoom and tile coordinates. Keys
 * already in the map are skipped, so repeated calls fetch only tiles that are still missing. Tiles
 * load one after another in the calling coroutine.
 */
package com.wellanix.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.wellanix.app.data.GoogleTileConfig
import com.wellanix.app.data.TileLoader
import com.wellanix.app.data.TileMath

internal suspend fun loadConvoyTiles(
    centerLng: Double,
    intZoom: Int,
    centerLat: Double,
    tileBitmaps: SnapshotStateMap<String, ImageBitmap>,
    tileLoader: TileLoader
) {
    val centerTileX = TileMath.latLngToTileX(centerLng, intZoom)
    val centerTileY = TileMath.latLngToTileY(centerLat, intZoom)
    // Offsets run from -3 to 3 on each axis, giving 7 columns by 7 rows, so one call checks 49
    // tiles.
    val radius = 3

    for (dx in -radius..radius) {
        for (dy in -radius..radius) {
            val tileX = centerTileX + dx
            val tileY = centerTileY + dy
            // Zoom 15, x 100 and y 200 give the key "<provider>_15_100_200". The same key is
            // passed to the loader.
            val key = "${GoogleTileConfig.PROVIDER_NAME}_${intZoom}_${tileX}_${tileY}"

            if (!tileBitmaps.containsKey(key)) {
                val bitmap = tileLoader.loadTile(
                    key,
                    GoogleTileConfig.tileUrl(intZoom, tileX, tileY),
                    intZoom,
                    tileX,
                    tileY
                )
                // A null result is not stored, so that tile is tried again on the next call.
                if (bitmap != null) {
                    tileBitmaps[key] = bitmap
                }
            }
        }
    }
}
