/*
 * JVM tests for the networking and storage helpers: the offline tile store, the OSRM route engine,
 * redirect resolution and plain HTTP GET. Most tests run against TinyServer, a throwaway HTTP
 * server on a free loopback port whose replies are chosen by request path. The use block closes it
 * at the end of each test. The route test first calls useMapStandIn, then temporarily points the
 * wellanix.serviceBaseUrl property at TinyServer and restores the earlier value afterwards.
 */
package com.wellanix.app.data

import com.sun.net.httpserver.HttpServer
import com.wellanix.app.useMapStandIn
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NetAndRouteTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Status, body and optional Location header for one TinyServer answer.
     */
    private class Reply(val status: Int, val body: String = "", val location: String? = null)

    /** A loopback server answering every request by its path. */
    private class TinyServer(answer: (path: String, base: String) -> Reply) : AutoCloseable {
        // Port 0 lets the system pick a free port, and url reads that port back after binding.
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url = "http://127.0.0.1:${server.address.port}"

        init {
            server.createContext("/") { exchange ->
                val reply = answer(exchange.requestURI.path, url)
                reply.location?.let { exchange.responseHeaders.set("Location", it) }
                val body = reply.body.toByteArray()
                // A HEAD request and an empty body both send length -1, which tells HttpServer
                // there is no body.
                val hasBody = body.isNotEmpty() && exchange.requestMethod != "HEAD"
                exchange.sendResponseHeaders(reply.status, if (hasBody) body.size.toLong() else -1)
                if (hasBody) exchange.responseBody.write(body)
                exchange.close()
            }
            server.start()
        }

        override fun close() = server.stop(0)
    }

    @Test
    fun offlineStoreDownloadsListsAndDeletesRegion() = runBlocking {
        // Every path gets 200 with a body of "png" plus the path, except /missing, which gets 404.
        TinyServer { path, _ -> if (path == "/missing") Reply(404) else Reply(200, "png$path") }.use { server ->
            val store = AndroidOfflineTileStore(temp.root)
            val tiles = listOf(
                TileCoord(10, 1, 2, "${server.url}/a"),
                TileCoord(10, 1, 3, "${server.url}/missing"),
                TileCoord(10, 2, 2, "${server.url}/bb"),
            )
            val progress = mutableListOf<Pair<Int, Int>>()
            store.downloadRegion("route-1", "Serra", tiles) { done, total -> progress += done to total }

            // Progress is reported for every tile, including the failed one, so it ends at 3 of 3.
            assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), progress)
            val region = store.listRegions().single()
            assertEquals("route-1" to "Serra", region.id to region.label)
            // Only the two tiles that downloaded are counted, and bytes is the sum of their body
            // lengths: 5 + 6 = 11.
            assertEquals(2, region.tileCount)
            assertEquals(("png/a".length + "png/bb".length).toLong(), region.bytes)
            assertArrayEquals("png/bb".toByteArray(), store.getTile(10, 2, 2))
            // The 404 tile is not stored.
            assertNull(store.getTile(10, 1, 3))
            assertTrue(store.hasRegion("route-1"))

            // A second region sharing tile 10/2/2 keeps it when the first is deleted.
            store.downloadRegion("route-2", "Volta", tiles.takeLast(1)) { _, _ -> }
            store.deleteRegion("route-1")
            assertFalse(store.hasRegion("route-1"))
            // Tile 10/1/2 belonged only to route-1, so it is deleted with that region.
            assertNull(store.getTile(10, 1, 2))
            assertArrayEquals("png/bb".toByteArray(), store.getTile(10, 2, 2))
            store.deleteRegion("route-2")
            // Once no region holds 10/2/2, it is removed too.
            assertNull(store.getTile(10, 2, 2))
            assertTrue(store.listRegions().isEmpty())
        }
    }

    @Test
    fun osrmRouteParsesLatLngAndRejectsBadBodies() = runBlocking {
        useMapStandIn()
        // The service's geometry is lng,lat, but points are expected as lat-to-lng pairs, with
        // both ends exactly as requested.
        val route = OsrmRouteEngine().computeRoute(-23.5505, -46.6333, -22.9068, -43.1729)!!
        assertEquals(-23.5505 to -46.6333, route.points.first())
        assertEquals(-22.9068 to -43.1729, route.points.last())
        assertEquals(361_000.0, route.distanceMeters, 2_000.0)
        // Duration is the distance at 60 km/h (16.67 m/s): about 361 000 / 16.67 ≈ 21 660 s.
        assertEquals(route.distanceMeters / (60_000.0 / 3_600.0), route.durationSeconds, 1.0)

        // Saved so the finally block can restore it for later tests.
        val standIn = System.getProperty("wellanix.serviceBaseUrl")
        val bodies = mapOf(
            "text" to "<html>busy</html>",
            "empty" to """{"code":"Ok","routes":[]}""",
            "short" to """{"routes":[{"geometry":{"coordinates":[[1.0]]},"distance":1.0,"duration":1.0}]}""",
        )
        // The base URL ends in /kind, so the first path segment of the engine's request picks
        // which body is sent.
        TinyServer { path, _ -> Reply(200, bodies.getValue(path.split('/')[1])) }.use { server ->
            try {
                for (kind in bodies.keys) {
                    System.setProperty("wellanix.serviceBaseUrl", "${server.url}/$kind")
                    // A non-JSON body, an empty routes list and a coordinate with only one number
                    // each give null.
                    assertNull(kind, OsrmRouteEngine().computeRoute(1.0, 2.0, 3.0, 4.0))
                }
            } finally {
                System.setProperty("wellanix.serviceBaseUrl", standIn)
            }
        }
    }

    @Test
    fun redirectsFollowRelativeAndAbsoluteLocationsUpToFiveHops() = runBlocking {
        TinyServer { path, base ->
            when {
                // /short redirects relatively to /next, which redirects absolutely to /final.
                path == "/short" -> Reply(302, location = "/next")
                path == "/next" -> Reply(301, location = "$base/final")
                // Each /loop/n points at n + 1, resolved relative to the current path, so the
                // chain never ends.
                path.startsWith("/loop/") -> Reply(302, location = "${path.substringAfterLast('/').toInt() + 1}")
                else -> Reply(200)
            }
        }.use { server ->
            assertEquals("${server.url}/final", resolveRedirectUrl("${server.url}/short"))
            // Following stops after five hops and returns the URL reached, not an error.
            assertEquals("${server.url}/loop/5", resolveRedirectUrl("${server.url}/loop/0"))
            // A 200 with no redirect returns the URL unchanged.
            assertEquals("${server.url}/plain", resolveRedirectUrl("${server.url}/plain"))
        }
    }

    @Test
    fun httpGetTextGivesBodyOrNullOnFailure() = runBlocking {
        TinyServer { path, _ ->
            when (path) {
                "/ok" -> Reply(200, "olá")
                "/gone" -> Reply(404, "not here")
                else -> Reply(500, "boom")
            }
        }.use { server ->
            assertEquals("olá", httpGetText("${server.url}/ok"))
            // 404 and 500 both give null despite having bodies.
            assertNull(httpGetText("${server.url}/gone"))
            assertNull(httpGetText("${server.url}/error"))
        }
        // The port comes from a socket that is closed at once, so the request should find no
        // listener and fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(httpGetText("http://127.0.0.1:$closedPort/ok"))
    }
}
