/*
 * Pure-logic tests for the Google Maps link parser, the URL component codec and TileMath's Web
 * Mercator conversions. Each test feeds fixed inputs and compares them with hand-worked values. No
 * Android or network setup is needed beyond runBlocking for the suspending parser.
 */
package com.wellanix.app.data

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkParserAndTileMathTest {
    /**
     * extractLatLng suspends, so each call is run to completion here.
     */
    private fun parse(text: String) = runBlocking { GoogleMapsLinkParser.extractLatLng(text) }

    @Test
    fun linkParserReadsEachFormatAndPicksTheRightPair() {
        assertEquals(-15.7942 to -47.8825, parse("  -15.7942 , -47.8825 "))
        assertEquals(-15.7942 to -47.8825, parse("https://www.google.com/maps/place/-15.7942,-47.8825"))
        assertEquals(-15.7942 to -47.8825, parse("https://www.google.com/maps/@-15.7942,-47.8825,15z"))
        // A directions link holds several pairs, and the last one, the destination, is expected.
        assertEquals(-15.79 to -47.88, parse("https://www.google.com/maps/dir/-23.55,-46.65/-15.79,-47.88"))
        // A !3d/!4d data pair wins over both the place path and the @ viewport.
        assertEquals(
            -12.5 to -42.5,
            parse("https://www.google.com/maps/place/-10.0,-40.0/@-11.0,-41.0,15z/data=!3d-12.5!4d-42.5"),
        )
        // !1d/!2d is read longitude first (!1d is -47.88, !2d is -15.79), and it also beats the
        // viewport.
        assertEquals(-15.79 to -47.88, parse("https://www.google.com/maps/@-15.0,-47.0,12z/data=!1d-47.88!2d-15.79"))
    }

    @Test
    fun linkParserRejectsOutOfRangeBlankAndCoordinateFreeText() {
        // A latitude above 90 or a longitude above 180 is rejected rather than clamped.
        assertNull(parse("95.0,10.0"))
        assertNull(parse("https://www.google.com/maps/place/10.0,200.0"))
        // A rejected pair counts as none, so the viewport centre is used.
        assertEquals(-15.0 to -47.0, parse("https://www.google.com/maps/@-15.0,-47.0,12z/data=!3d95.0!4d-47.0"))
        assertNull(parse("   "))
        assertNull(parse("https://www.google.com/maps/search/padaria"))
    }

    @Test
    fun urlComponentsDecodeAndEncode() {
        assertEquals("Brasília - DF", decodeUrlComponent("Bras%C3%ADlia+-+DF"))
        // An incomplete or non-hex escape is kept as literal text instead of failing.
        assertEquals("100%A", decodeUrlComponent("100%A"))
        assertEquals("a%zzb", decodeUrlComponent("a%zzb"))
        // '+' decodes to a space, and unescaped non-ASCII letters pass through unchanged.
        assertEquals("São Paulo", decodeUrlComponent("São+Paulo"))
        // Encoding keeps letters, digits and -_.~, writes a space as %20 rather than +, and
        // escapes / and multibyte UTF-8 such as ° (%C2%B0).
        assertEquals("Km%2050-SP_1.~%2F%C2%B0", "Km 50-SP_1.~/°".encodeUrlComponent())
        assertEquals("Bras%C3%ADlia", "Brasília".encodeUrlComponent())
    }

    @Test
    fun tileIndexesAtKnownPointsAndClamps() {
        // At zoom 10 there are 1024 columns: (−46.6333 + 180) / 360 × 1024 ≈ 379.35, floored to
        // 379.
        assertEquals(379, TileMath.latLngToTileX(-46.6333, 10))
        assertEquals(580, TileMath.latLngToTileY(-23.5505, 10))
        assertEquals(24051, TileMath.latLngToTileX(-47.8828, 16))
        assertEquals(35680, TileMath.latLngToTileY(-15.7939, 16))
        assertEquals(1, TileMath.latLngToTileX(0.0, 1))
        assertEquals(1, TileMath.latLngToTileY(0.0, 1))
        // Longitude 180 would give column 8 of 8 at zoom 3 and is clamped to 7; the poles clamp to
        // rows 0 and 7.
        assertEquals(0, TileMath.latLngToTileX(-180.0, 3))
        assertEquals(7, TileMath.latLngToTileX(180.0, 3))
        assertEquals(0, TileMath.latLngToTileY(90.0, 3))
        assertEquals(7, TileMath.latLngToTileY(-90.0, 3))
    }

    @Test
    fun tileEdgesInvertTileIndexes() {
        // tileToLng and tileToLat give a tile's west and north edges. At zoom 4, tile 8 of 16
        // starts at longitude 0 and latitude 0, and row 0's top is the Mercator limit near
        // 85.0511.
        assertEquals(-180.0, TileMath.tileToLng(0, 4), 1e-9)
        assertEquals(0.0, TileMath.tileToLng(8, 4), 1e-9)
        assertEquals(180.0, TileMath.tileToLng(16, 4), 1e-9)
        assertEquals(85.0511, TileMath.tileToLat(0, 4), 1e-4)
        assertEquals(0.0, TileMath.tileToLat(8, 4), 1e-9)
        assertEquals(-85.0511, TileMath.tileToLat(16, 4), 1e-4)
        for ((x, y, z) in listOf(Triple(24051, 35680, 16), Triple(379, 580, 10), Triple(3, 12, 4))) {
            // Nudging 1e-7 east of a west edge, or south of a north edge, lands back in the same
            // tile.
            assertEquals(x, TileMath.latLngToTileX(TileMath.tileToLng(x, z) + 1e-7, z))
            assertEquals(y, TileMath.latLngToTileY(TileMath.tileToLat(y, z) - 1e-7, z))
        }
    }

    @Test
    fun screenPositionIsRelativeToCanvasCentre() {
        assertEquals(Offset(200f, 300f), TileMath.latLngToScreen(-15.79, -47.88, -15.79, -47.88, 15, 400f, 600f))
        // At zoom 0 the world is 256 px wide: one pixel east is 360/256 degrees.
        assertEquals(Offset(51f, 50f), TileMath.latLngToScreen(0.0, 360.0 / 256, 0.0, 0.0, 0, 100f, 100f))
        // A point north of the centre is drawn higher on the canvas, with x unchanged.
        val north = TileMath.latLngToScreen(10.0, 0.0, 0.0, 0.0, 3, 100f, 100f)
        assertEquals(50f, north.x, 1e-3f)
        assertTrue(north.y < 50f)
    }

    @Test
    fun routeTilesAddBufferOncePerTile() {
        // At zoom 2, (1.0, 1.0) falls in column 2, row 1; the default buffer adds the 3×3 block
        // around that tile.
        val origin = listOf(1.0 to 1.0)
        val ring = (-1..1).flatMap { dx -> (-1..1).map { dy -> Triple(2, 2 + dx, 1 + dy) } }.toSet()
        assertEquals(ring, TileMath.tilesForRoute(origin, listOf(2)).toSet())
        // A second point in the same tile adds nothing.
        assertEquals(9, TileMath.tilesForRoute(origin + (2.0 to 2.0), listOf(2)).size)
        // Unclamped at the world's corner; buffer 0 keeps only the path tiles.
        assertEquals(
            listOf(Triple(0, -1, -1), Triple(0, -1, 0), Triple(0, -1, 1)),
            TileMath.tilesForRoute(listOf(0.0 to 0.0), listOf(0)).take(3),
        )
        val path = listOf(1.0 to 1.0, 1.0 to 100.0)
        // Longitude 100 at zoom 2 falls in column 3, so the path covers columns 2 and 3 of row 1.
        // Buffered, that is 4 × 3 = 12 tiles, with duplicates ignored.
        assertEquals(listOf(Triple(2, 2, 1), Triple(2, 3, 1)), TileMath.tilesForRoute(path, listOf(2), 0))
        assertEquals(12, TileMath.tilesForRoute(path + path, listOf(2)).size)
        // At zoom 1 the whole path sits in one tile, which adds its 3×3 block of 9.
        assertEquals(12 + 9, TileMath.tilesForRoute(path, listOf(2, 1)).size)
    }
}
