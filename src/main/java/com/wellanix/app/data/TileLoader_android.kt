/*
 * Loads map tile images on the IO dispatcher. It tries the offline tile store first, then a PNG
 * file under the app cache directory, and downloads over HTTP only when both miss. Failures at
 * each lookup step are caught and count as a miss, and bytes that fail to decode give null. Only
 * freshly downloaded tiles that decode are written back to the disk cache, so bytes that cannot be
 * decoded are not cached.
 */
package com.wellanix.app.data

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun createTileLoader(): TileLoader = AndroidTileLoader(
    cacheDir = AndroidPlatformContext.appContext.cacheDir,
    offlineTileStore = createOfflineTileStore(),
)

class AndroidTileLoader(
    private val cacheDir: File,
    private val offlineTileStore: OfflineTileStore,
) : TileLoader {
    private val tilesDir = File(cacheDir, "map_tiles")

    override suspend fun loadTile(cacheKey: String, url: String, zoom: Int, x: Int, y: Int): ImageBitmap? =
        withContext(Dispatchers.IO) {
            // The cache key is used as the file name, so two tiles sharing a key share one cached
            // file.
            val cacheFile = File(tilesDir, "$cacheKey.png")
            // Offline regions come first, then the disk cache; only a miss in both goes to the
            // network.
            val storedBytes = runCatching { offlineTileStore.getTile(zoom, x, y) }.getOrNull()
                ?: runCatching { cacheFile.takeIf { it.exists() }?.readBytes() }.getOrNull()
            // storedBytes stays null for a download, which is what triggers the write-back below.
            val bytes = storedBytes ?: download(url) ?: return@withContext null
            val bitmap = runCatching {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull() ?: return@withContext null
            // Downloaded bytes are cached only once they have decoded.
            if (storedBytes == null) {
                // A failed directory creation or write is ignored, and the decoded bitmap is still
                // returned.
                runCatching {
                    tilesDir.mkdirs()
                    cacheFile.writeBytes(bytes)
                }
            }
            bitmap
        }

    // download — GETs [url] and returns the body, or null on a non-2xx status or any failure.
    private fun download(url: String): ByteArray? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "WellaNix/1.0 (Android Convoy GPS)")
            // A non-2xx status returns null from runCatching, and the finally block still
            // disconnects.
            if (conn.responseCode !in 200..299) return@runCatching null
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
