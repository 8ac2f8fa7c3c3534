/*
 * Drives the leader's destination and route features through the real UI. Each test creates a room
 * as leader, injects a GPS fix, and sets a destination from a typed link or a lat,lng string. The
 * first test checks the stored room document, the route label, the route's recomputation after the
 * leader moves, and the clearing of the destination. The second checks link parsing: an error for
 * a link with no coordinates, and short links followed through redirects from a local HTTP server.
 * The third downloads the route's tiles for offline use, checks that they are served with no
 * network and no cache, and deletes them.
 */
package com.wellanix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import com.wellanix.app.data.AndroidTileLoader
import com.wellanix.app.data.ConvoyRoomDoc
import com.wellanix.app.data.RouteResult
import com.wellanix.app.data.TileMath
import com.wellanix.app.viewmodel.ConvoyViewModel
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouteAndOfflineTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Types the callsign Lia, creates a room through the UI and waits for isLeader before
     * delivering the fix, so the route's first point is (lat, lng).
     */
    private fun launchLeaderAt(lat: Double, lng: Double): ConvoyViewModel {
        grantPermissions()
        useMapStandIn()
        val viewModel = ActivityScenario.launch(MainActivity::class.java).viewModel()
        rule.onNodeWithText("Seu indicativo").performTextReplacement("Lia")
        rule.onNodeWithText("Criar Nova Sala no Comboio").performClick()
        rule.awaitTrue { viewModel.isLeader.value }
        viewModel.locationTracker.deliverFix(lat, lng)
        return viewModel
    }

    private fun setDestinationInPanel(text: String) {
        rule.onNodeWithText("Link do Google Maps ou lat,lng").performTextReplacement(text)
        rule.onNodeWithText("Definir destino").performClick()
    }

    /**
     * Builds the label the UI is expected to show, with distance in tenths of a km and minutes of
     * at least 1. For example, 4,321 m gives 43 tenths, shown as "4.3 km". A duration of 90 s
     * gives 1.5, rounded to 2 min, and 20 s rounds to 0 and is raised to 1 min.
     */
    private fun routeLabel(route: RouteResult): String {
        val tenths = (route.distanceMeters / 100).roundToInt()
        return "${tenths / 10}.${tenths % 10} km · ${(route.durationSeconds / 60).roundToInt().coerceAtLeast(1)} min"
    }

    @Test
    fun leaderSetsDestinationFromLinkAndRouteRefreshes() {
        val viewModel = launchLeaderAt(-15.80, -47.90)
        rule.onNodeWithContentDescription("Painel do comboio").performClick()
        setDestinationInPanel("https://www.google.com/maps/place/-15.7942,-47.8825")
        rule.awaitTrue { viewModel.routeResult.value != null }

        val code = viewModel.roomInfo.value!!.roomCode
        // Reads the room document straight from Firestore, so the check covers the coordinates
        // parsed from the place link as stored, not just the view model's copy.
        val doc = runBlocking { Firebase.firestore.collection("convoys").document(code).get().data<ConvoyRoomDoc>() }
        assertEquals(-15.7942 to -47.8825, doc.destinationLat to doc.destinationLng)
        val route = viewModel.routeResult.value!!
        // The route runs from the leader's last fix to the destination.
        assertEquals(-15.80 to -47.90, route.points.first())
        assertEquals(-15.7942 to -47.8825, route.points.last())
        rule.onNodeWithText(routeLabel(route)).assertExists()

        rule.onNodeWithText("Apelido do destino").performTextReplacement("Posto Serra")
        rule.onNodeWithText("Salvar apelido").performClick()
        rule.awaitTrue { viewModel.roomInfo.value?.destinationLabel == "Posto Serra" }
        rule.onNodeWithText("Fechar").performScrollTo().performClick()
        rule.onNodeWithText("Posto Serra").assertIsDisplayed()

        viewModel.locationTracker.deliverFix(-15.70, -47.85)
        rule.waitForIdle()
        // Moving the leader does not refresh the route at once. The route is unchanged after
        // idling, and it only starts at the new fix once the main looper's clock has run 30 s.
        assertEquals(route, viewModel.routeResult.value)
        advanceMainClock(30_000)
        rule.awaitTrue { viewModel.routeResult.value!!.points.first() == (-15.70 to -47.85) }
        assertNotEquals(route.distanceMeters, viewModel.routeResult.value!!.distanceMeters)

        rule.onNodeWithContentDescription("Painel do comboio").performClick()
        rule.onNodeWithText("Limpar destino").performScrollTo().performClick()
        // Clearing the destination must drop the route and the stored latitude, and the label and
        // any " km · " route text must leave the screen.
        rule.awaitTrue { viewModel.routeResult.value == null }
        assertNull(viewModel.roomInfo.value!!.destinationLat)
        rule.onNodeWithText("Fechar").performScrollTo().performClick()
        rule.onNodeWithText("Posto Serra").assertDoesNotExist()
        rule.onNodeWithText(" km · ", substring = true).assertDoesNotExist()
    }

    @Test
    fun linkWithoutCoordinatesShowsErrorAndShortLinkIsGeocoded() {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // Paths under /goo.gl/maps/ answer 302 with a Location of a /maps?daddr= link on this
        // server. The daddr is -15.70,-47.70 for paths ending in /xyz, and a value that is not a
        // lat,lng pair otherwise. Every other path answers 200 with no body, since a length of -1
        // sends none.
        server.createContext("/") { exchange ->
            val short = exchange.requestURI.path.startsWith("/goo.gl/maps/")
            val daddr = if (exchange.requestURI.path.endsWith("/xyz")) "-15.70,-47.70" else "Bras%C3%ADlia+DF"
            if (short) exchange.responseHeaders.set("Location", "$base/maps?daddr=$daddr")
            exchange.sendResponseHeaders(if (short) 302 else 200, -1)
            exchange.close()
        }
        server.start()
        try {
            val viewModel = launchLeaderAt(-15.80, -47.90)
            rule.onNodeWithContentDescription("Painel do comboio").performClick()
            // A search link carries no coordinates, so an error is shown and no destination
            // latitude is stored.
            setDestinationInPanel("https://www.google.com/maps/search/padaria")
            rule.awaitTrue { viewModel.destinationError.value != null }
            rule.onNodeWithText("Não encontrei coordenadas nesse link", substring = true).assertIsDisplayed()
            assertNull(viewModel.roomInfo.value!!.destinationLat)

            // This short link redirects to a daddr without coordinates, and the test expects it
            // geocoded to -15.7939,-47.8828, allowing 10 s for the redirect and lookup.
            setDestinationInPanel("$base/goo.gl/maps/abc")
            rule.awaitTrue(10_000) { viewModel.roomInfo.value!!.destinationLat != null }
            assertEquals(-15.7939 to -47.8828, viewModel.roomInfo.value!!.let { it.destinationLat to it.destinationLng })

            // Here the redirect target carries coordinates directly, and a successful set also
            // removes the earlier error text.
            setDestinationInPanel("$base/goo.gl/maps/xyz")
            rule.awaitTrue(10_000) { viewModel.roomInfo.value!!.destinationLat == -15.70 }
            assertEquals(-47.70, viewModel.roomInfo.value!!.destinationLng)
            rule.onNodeWithText("Não encontrei coordenadas nesse link", substring = true).assertDoesNotExist()
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun routeMapDownloadsFromBannerIsServedAndDeleted() {
        val viewModel = launchLeaderAt(-15.80, -47.90)
        // The destination and label are set on the view model directly, skipping the panel, and
        // the label later names the downloaded region.
        viewModel.setDestinationFromLink("-15.77,-47.88")
        rule.awaitTrue { viewModel.routeResult.value != null }
        viewModel.setDestinationLabel("Serra")
        rule.awaitTrue { viewModel.roomInfo.value?.destinationLabel == "Serra" }
        rule.onNodeWithText("Baixar mapa da rota para usar offline").assertIsDisplayed()
        // n is the number of zoom-16 tiles planned for the route, and both the dialog text and the
        // saved region's tileCount must equal it.
        val tiles = TileMath.tilesForRoute(viewModel.routeResult.value!!.points, listOf(16))
        val n = tiles.size
        // Every zoom-16 tile that the straight 4 km line crosses, sampled about every metre.
        val line = (0..4_000).map { i -> (-15.80 + 0.03 * i / 4_000) to (-47.90 + 0.02 * i / 4_000) }
        assertTrue(tiles.containsAll(TileMath.tilesForRoute(line, listOf(16), 0)))

        rule.onNodeWithText("Baixar").performClick()
        rule.onNodeWithText("⬇ Baixar pra offline?").assertIsDisplayed()
        // The size estimate is n × 22 KB, so 40 tiles would show "~40 tiles (~880KB)".
        rule.onNodeWithText("~$n tiles (~${n * 22}KB) pra essa rota.").assertIsDisplayed()
        // Emissions may arrive on other threads, hence the synchronized list. The Unconfined
        // collector starts at once, before the download is confirmed, so no early value is missed.
        val progress = Collections.synchronizedList(mutableListOf<Pair<Int, Int>?>())
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch {
            viewModel.offlineDownloadProgress.collect { progress += it }
        }
        // Both the banner and the dialog show a "Baixar" button, and the ancestor check picks the
        // dialog's confirm button.
        rule.onNode(hasText("Baixar") and hasAnyAncestor(isDialog())).performClick()
        rule.awaitTrue(15_000) { viewModel.offlineRegions.value.isNotEmpty() }
        watcher.cancel()

        // A (n, n) emission shows that the count reached every planned tile, and on failure the
        // message prints all recorded emissions.
        assertTrue(progress.toString(), n to n in progress)
        val region = viewModel.offlineRegions.value.single()
        assertEquals("Rota para Serra" to n, region.label to region.tileCount)
        // Once a region exists, the banner and the dialog both go away.
        rule.onNodeWithText("Baixar mapa da rota para usar offline").assertDoesNotExist()
        rule.onNodeWithText("⬇ Baixar pra offline?").assertDoesNotExist()
        val store = viewModel.offlineTileStore
        // With no map server and an empty cache, only the offline store can serve the tiles.
        val offline = AndroidTileLoader(File(RuntimeEnvironment.getApplication().cacheDir, "empty"), store)
        assertTrue(tiles.all { (z, x, y) -> runBlocking { offline.loadTile("t", "http://127.0.0.1:1/", z, x, y) } != null })

        rule.onNodeWithContentDescription("Painel do comboio").performClick()
        rule.onNodeWithText("Rota para Serra").performScrollTo().assertIsDisplayed()
        rule.onNodeWithContentDescription("Apagar Rota para Serra").performScrollTo().performClick()
        rule.awaitTrue { viewModel.offlineRegions.value.isEmpty() }
        rule.onNodeWithText("Rota para Serra").assertDoesNotExist()
        // After the region is deleted, the store returns null for every tile of the route.
        assertTrue(tiles.none { (z, x, y) -> runBlocking { store.getTile(z, x, y) } != null })
    }
}
