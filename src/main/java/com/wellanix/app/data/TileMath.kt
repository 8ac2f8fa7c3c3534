package com.wellanix.app.data

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/** Pure utility functions for tile coordinate math. No platform dependencies. */
object TileMath {

    private const val TILE_SIZE = 256.0
    /**
     * Web Mercator latitude limit where the map becomes square; at ±90° tan/ln diverge, so every
     * latitude is clamped to this.
     */
    private const val MAX_LAT = 85.0511

    /** Returns the integer tile X index for a given longitude and zoom level. */
    fun latLngToTileX(lng: Double, zoom: Int): Int {
        // n tiles per axis at this zoom, e.g. zoom 3 gives 8.
        val n = 1 shl zoom
        // Zoom 1, lng 0: (180/360)·2 = 1. The clamp folds lng 180, which would give n, into the
        // last tile.
        return floor((lng + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
    }

    /** Returns the integer tile Y index for a given latitude and zoom level. */
    fun latLngToTileY(lat: Double, zoom: Int): Int {
        val n = 1 shl zoom
        val latRad = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
        // Y grows southward: the top row (0) holds MAX_LAT and the bottom row holds -MAX_LAT.
        return floor((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n)
            .toInt().coerceIn(0, n - 1)
    }

    /** Returns the longitude of the west edge of a tile. */
    fun tileToLng(x: Int, zoom: Int): Double {
        val n = 1 shl zoom
        // x = n returns 180, the east edge of the last tile.
        return x.toDouble() / n * 360.0 - 180.0
    }

    /** Returns the latitude of the north edge of a tile. */
    fun tileToLat(y: Int, zoom: Int): Double {
        val n = 1 shl zoom
        // y = 0 gives about 85.0511, the northern clamp latitude.
        val rad = PI - 2.0 * PI * y / n
        return Math.toDegrees(atan(sinh(rad)))
    }

    /**
     * Converts a lat/lng to a canvas pixel position.
     *
     * – ([centerLat], [centerLng]) is placed at the middle of the canvas.
     * – Positive X = east of centre; positive Y = south of centre.
     * – At zoom [zoom], the world is TILE_SIZE * 2^zoom pixels wide.
     */
    fun latLngToScreen(
        lat: Double,
        lng: Double,
        centerLat: Double,
        centerLng: Double,
        zoom: Int,
        canvasWidth: Float,
        canvasHeight: Float,
    ): Offset {
        // World width in pixels, e.g. zoom 2 gives 256·4 = 1024.
        val totalPx = TILE_SIZE * (1 shl zoom)

        val centerX = (centerLng + 180.0) / 360.0 * totalPx
        val centerLatRad = Math.toRadians(centerLat.coerceIn(-MAX_LAT, MAX_LAT))
        // Same projection as latLngToTileY but in pixels and without flooring.
        val centerY = (1.0 - ln(tan(centerLatRad) + 1.0 / cos(centerLatRad)) / PI) / 2.0 * totalPx

        val pointX = (lng + 180.0) / 360.0 * totalPx
        val pointLatRad = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
        val pointY = (1.0 - ln(tan(pointLatRad) + 1.0 / cos(pointLatRad)) / PI) / 2.0 * totalPx

        return Offset(
            x = (pointX - centerX + canvasWidth / 2.0).toFloat(),
            y = (pointY - centerY + canvasHeight / 2.0).toFloat(),
        )
    }

    /**
     * Converts a pixel drag delta (panX, panY) to a lat/lng delta at the given zoom.
     */
    fun panPixelsToLatLngDelta(panX: Float, panY: Float, zoom: Int): Pair<Double, Double> {
        val totalPx = TILE_SIZE * (1 shl zoom)
        val dLng = -(panX / (totalPx / 360.0))   // drag east → lng decreases (map shifts west)
        val dLat = panY / (totalPx / 360.0)       // drag south → lat increases
        return Pair(dLat, dLng)
    }

    /**
     * Returns the set of (z, x, y) tile coords to pre-cache for a route.
     * Includes a buffer of tiles around each tile touched by the route.
     *
     * @param routePoints       List of (lat, lng) path points.
     * @param zoomLevels        Zoom levels to cache.
     * @param tileBufferRadius  Extra tiles around each path tile (default 1).
     */
    fun tilesForRoute(
        routePoints: List<Pair<Double, Double>>,
        zoomLevels: List<Int>,
        tileBufferRadius: Int = 1,
    ): List<Triple<Int, Int, Int>> {
        // A set, so overlapping buffers around neighbouring path tiles are stored once.
        val tiles = mutableSetOf<Triple<Int, Int, Int>>()
        for (zoom in zoomLevels) {
            // -1 is never a valid tile index, so the first point always adds its tiles.
            var prevX = -1
            var prevY = -1
            for ((lat, lng) in routePoints) {
                val tx = latLngToTileX(lng, zoom)
                val ty = latLngToTileY(lat, zoom)
                // Consecutive points in the same tile add nothing new.
                if (tx != prevX || ty != prevY) {
                    prevX = tx; prevY = ty
                    // Add this tile plus buffer
                    for (dx in -tileBufferRadius..tileBufferRadius) {
                        for (dy in -tileBufferRadius..tileBufferRadius) {
                            // Buffer tiles are not clamped and can be negative or ≥ 2^zoom at
                            // world edges.
                            tiles.add(Triple(zoom, tx + dx, ty + dy))
                        }
                    }
                }
            }
        }
        // mutableSetOf keeps insertion order: by zoom level, then along the route.
        return tiles.toList()
    }
}
