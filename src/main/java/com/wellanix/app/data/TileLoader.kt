/*
 * Suspending tile image lookup; a null return means no image was produced.
 */
package com.wellanix.app.data

import androidx.compose.ui.graphics.ImageBitmap

interface TileLoader {
    suspend fun loadTile(cacheKey: String, url: String, zoom: Int, x: Int, y: Int): ImageBitmap?
}
