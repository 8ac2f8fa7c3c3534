/*
 * Stores map tiles on disk, one file per z/x/y tile, and groups them into named regions recorded
 * as JSON manifests. downloadRegion fetches each tile URL, writes the tile file, and then writes a
 * manifest listing the tiles that succeeded. listRegions and deleteRegion read those manifests
 * back. getTile reads a single tile no matter which region stored it. Because regions can share a
 * tile file, deleting a region first checks the other manifests.
 */
package com.wellanix.app.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AndroidOfflineTileStore(rootDir: File) : OfflineTileStore {
    private val tilesDir = File(rootDir, "offline_tiles/tiles").apply { mkdirs() }
    private val regionsDir = File(rootDir, "offline_tiles/regions").apply { mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Tiles are keyed by coordinates only, so z=3, x=5, y=2 becomes "3_5_2.tile", and two regions
     * downloading that tile write to the same file.
     */
    private fun tileFileName(z: Int, x: Int, y: Int) = "${z}_${x}_${y}.tile"
    /**
     * The file name comes from the id's hash, so the id need not be a valid file name; the real id
     * is kept inside the manifest.
     */
    private fun manifestFileName(regionId: String) = "${regionId.hashCode()}.json"

    /** The manifest in [file], or null when it cannot be read or parsed. */
    private fun readManifest(file: File): RegionManifest? =
        runCatching { json.decodeFromString(RegionManifest.serializer(), file.readText()) }.getOrNull()

    override suspend fun getTile(z: Int, x: Int, y: Int): ByteArray? = withContext(Dispatchers.IO) {
        val file = File(tilesDir, tileFileName(z, x, y))
        if (!file.exists()) return@withContext null
        runCatching { file.readBytes() }.getOrNull()
    }

    override suspend fun downloadRegion(
        regionId: String,
        label: String,
        tiles: List<TileCoord>,
        onProgress: (Int, Int) -> Unit
    ): OfflineRegion = withContext(Dispatchers.IO) {
        val tileFiles = mutableListOf<String>()
        var bytes = 0L

        tiles.forEachIndexed { index, coord ->
            try {
                val conn = URL(coord.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 8000
                conn.setRequestProperty("User-Agent", "WellaNix/1.0 (Android Convoy GPS)")
                val data = conn.inputStream.use { it.readBytes() }
                val fileName = tileFileName(coord.z, coord.x, coord.y)
                File(tilesDir, fileName).writeBytes(data)
                tileFiles.add(fileName)
                // The byte total counts only tiles that downloaded and were written successfully.
                bytes += data.size.toLong()
            } catch (e: Throwable) {
                // Skip failed tiles silently
            }
            // Progress is reported after every tile, whether it failed or not, for example (3, 10)
            // after the third of ten.
            onProgress(index + 1, tiles.size)
        }

        val region = RegionManifest(
            id = regionId,
            label = label,
            createdAt = System.currentTimeMillis(),
            tileFiles = tileFiles,
            bytes = bytes
        )
        // The manifest is written only after the loop ends, so a region shows up in listRegions
        // only once its download finishes.
        File(regionsDir, manifestFileName(regionId)).writeText(
            json.encodeToString(RegionManifest.serializer(), region)
        )
        OfflineRegion(region.id, region.label, region.tileFiles.size, region.bytes, region.createdAt)
    }

    override suspend fun listRegions(): List<OfflineRegion> = withContext(Dispatchers.IO) {
        // listFiles returns null when the directory cannot be read; this gives an empty list.
        val files = regionsDir.listFiles { f -> f.extension == "json" } ?: return@withContext emptyList()
        // Manifests that cannot be parsed are dropped, and the remaining regions are listed newest
        // first.
        files.mapNotNull { file -> readManifest(file) }
            .map { OfflineRegion(it.id, it.label, it.tileFiles.size, it.bytes, it.createdAt) }
            .sortedByDescending { it.createdAt }
    }

    override suspend fun hasRegion(regionId: String): Boolean {
        return File(regionsDir, manifestFileName(regionId)).exists()
    }

    override suspend fun deleteRegion(regionId: String): Unit = withContext(Dispatchers.IO) {
        val manifestFile = File(regionsDir, manifestFileName(regionId))
        val manifest = readManifest(manifestFile)

        // Tiles that another region's manifest still lists are shared and stay on disk.
        val stillListed = (regionsDir.listFiles { f -> f.extension == "json" && f != manifestFile } ?: emptyArray())
            .flatMap { file -> readManifest(file)?.tileFiles.orEmpty() }.toSet()
        // If this region's manifest is unreadable, no tiles are deleted, but the manifest file is
        // still removed below.
        manifest?.tileFiles?.forEach { fileName ->
            if (fileName !in stillListed) File(tilesDir, fileName).delete()
        }
        manifestFile.delete()
    }
}
