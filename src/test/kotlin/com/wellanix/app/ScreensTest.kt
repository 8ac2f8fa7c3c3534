/*
 * Exercises the map screen and the convoy panel with the activity running under Robolectric. Each
 * test creates a room as leader with a fix at -23.55, -46.63, and most add companions by writing
 * rider documents to Firestore. Taps on riders are made at pixel offsets computed from the rider's
 * label bounds. Leadership hand-off is driven from both sides. The panel writes the offer, and
 * writeRoom then stores the room fields another rider would write, which must raise the local
 * accept or decline dialog. The last test checks that chat bubbles expire by their message
 * timestamp.
 */
package com.wellanix.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import com.wellanix.app.data.ConvoyRoomDoc
import com.wellanix.app.data.RiderDoc
import com.wellanix.app.data.RoomJoinState
import com.wellanix.app.viewmodel.ConvoyViewModel
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set by joinAsLeader, which every test calls first, and code holds the room code it created.
     */
    private lateinit var viewModel: ConvoyViewModel
    private lateinit var code: String

    private fun joinAsLeader() {
        grantPermissions()
        useMapStandIn()
        viewModel = ActivityScenario.launch(MainActivity::class.java).viewModel()
        // The room is created through the view model rather than the UI, with callsign Ana.
        viewModel.createRoom("Ana", null)
        rule.awaitTrue { viewModel.roomInfo.value != null && viewModel.isLeader.value }
        code = viewModel.roomInfo.value!!.roomCode
        viewModel.locationTracker.deliverFix(-23.55, -46.63)
    }

    /**
     * Waits until a node with text Bia exists, which shows the app has picked up the written rider
     * document.
     */
    private fun addBia(doc: RiderDoc = RiderDoc("Bia", -23.548, -46.63)) {
        putCompanion(code, "bia", doc)
        rule.awaitTrue { rule.onAllNodesWithText("Bia").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Returns the label's top-left corner in root coordinates, in px.
     */
    private fun labelAt(text: String): Offset =
        rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.topLeft

    // The pin sits 28 px above the label's box, whose text is padded 8 dp/3 dp (1 px per dp here).
    private fun pinOf(text: String) = labelAt(text) + Offset(16f, -31f)

    /**
     * Clicks the root at an absolute offset, so the tap reaches the map itself, then idles so the
     * selection state settles before it is asserted.
     */
    private fun tapMap(at: Offset) {
        rule.onRoot().performTouchInput { click(at) }
        rule.waitForIdle()
    }

    /**
     * Reads the stored room document, so assertions see what reached Firestore rather than the
     * view model's state.
     */
    private fun roomDoc(): ConvoyRoomDoc = runBlocking {
        Firebase.firestore.collection("convoys").document(code).get().data<ConvoyRoomDoc>()
    }

    /**
     * Updates room fields directly in Firestore, bypassing the view model.
     */
    private fun writeRoom(vararg fields: Pair<String, Any?>) = runBlocking {
        Firebase.firestore.collection("convoys").document(code).updateFields(*fields)
    }

    @Test
    fun mapShowsRidersWithTilesAndDragMovesIt() {
        joinAsLeader()
        addBia()
        rule.onNodeWithText("Você").assertExists()
        // This is the map's tile cache directory, and a file appearing there shows that tiles were
        // fetched and saved.
        val tilesDir = File(RuntimeEnvironment.getApplication().cacheDir, "map_tiles")
        rule.awaitTrue(20_000) { (tilesDir.list()?.size ?: 0) > 0 }

        val before = labelAt("Bia")
        // Drags 120 px right and 60 px down, and Bia's label must then move by more than 80 px and
        // 30 px.
        rule.onRoot().performTouchInput { swipe(center, center + Offset(120f, 60f), 300) }
        rule.awaitTrue { labelAt("Bia").x - before.x > 80f }
        assertTrue(labelAt("Bia").y - before.y > 30f)
    }

    @Test
    fun tappingCompanionShowsDetailsAndGoToTogglesTarget() {
        joinAsLeader()
        val updated = System.currentTimeMillis() - 90_000
        // Bia is 0.002° of latitude north of the fix, about 222 m, expected as "222m · Norte". A
        // speed of 42.7 must show "42 km/h", so the value is cut, not rounded. An update 90 s old
        // must show "1 min".
        addBia(RiderDoc("Bia", -23.548, -46.63, speedKmh = 42.7f, batteryPct = 57, updatedAt = updated))
        tapMap(pinOf("Bia"))

        rule.onNodeWithText("Distância e Direção").assertExists()
        rule.onNodeWithText("222m · Norte").assertExists()
        rule.onNodeWithText("42 km/h").assertExists()
        rule.onNodeWithText("Atualizado há").assertExists()
        rule.onNodeWithText("1 min").assertExists()
        rule.onNodeWithText("57%").assertExists()
        rule.onNodeWithText("Fonte do sinal: Firestore (Internet)").assertExists()

        // The same button toggles the personal target. It sets bia, then reads "Parar de Seguir",
        // and a second press clears the target.
        rule.onNodeWithText("Ir até Bia").performClick()
        rule.awaitTrue { viewModel.personalTargetRiderId.value == "bia" }
        rule.onNodeWithText("Parar de Seguir").performClick()
        rule.awaitTrue { viewModel.personalTargetRiderId.value == null }
        rule.onNodeWithText("Ir até Bia").assertExists()
    }

    @Test
    fun tapSelectsNearestRiderOnlyWithin60Px() {
        joinAsLeader()
        addBia()
        val pin = pinOf("Bia")
        // A tap 70 px right of the pin is beyond the 60 px reach and selects nothing, while 45 px
        // is within it and selects Bia.
        tapMap(pin + Offset(70f, 0f))
        assertNull(viewModel.selectedRider.value)
        tapMap(pin + Offset(45f, 0f))
        assertEquals("bia", viewModel.selectedRider.value?.id)
    }

    @Test
    fun leaderPanelRenamesShowsCodeAndLeaves() {
        joinAsLeader()
        rule.onNodeWithContentDescription("Painel do comboio").performClick()
        rule.onNodeWithText("Código: $code").assertExists()

        // Names are cut to a fixed length. The 15-character callsign keeps its first 12
        // characters, and the 32-character room name keeps 24.
        rule.onNodeWithText("Seu indicativo").performTextReplacement("Capitão Estrada")
        // Two "Salvar" buttons exist: index 0 saves the callsign and index 1 saves the room name.
        rule.onAllNodesWithText("Salvar")[0].performClick()
        rule.awaitTrue { viewModel.selfRider.value.callsign == "Capitão Estr" }

        rule.onNodeWithText("Nome da sala").performTextReplacement("Comboio da Serra Mantiqueira Sul")
        rule.onAllNodesWithText("Salvar")[1].performClick()
        rule.awaitTrue { viewModel.roomInfo.value?.name == "Comboio da Serra Mantiqu" }
        assertEquals("Comboio da Serra Mantiqu", roomDoc().name)

        rule.onNodeWithText("Sair da sala").performScrollTo().performClick()
        // Leaving resets the join state to NotJoined and returns to the entry screen.
        rule.awaitTrue { viewModel.roomJoinState.value == RoomJoinState.NotJoined }
        rule.onNodeWithText("Entrar no Comboio").assertExists()
    }

    @Test
    fun leadershipOfferReachesTargetWhoAccepts() {
        joinAsLeader()
        addBia()
        rule.onNodeWithContentDescription("Painel do comboio").performClick()
        rule.onNodeWithText("Oferecer").performScrollTo().performClick()
        rule.awaitTrue { roomDoc().pendingLeaderOfferTo == "bia" }
        rule.onNodeWithText("Fechar").performScrollTo().performClick()

        val self = viewModel.selfRider.value.id
        // Makes Bia the leader and offers leadership back to this rider, which must raise the
        // "Liderança do comboio" dialog.
        writeRoom("leaderUid" to "bia", "pendingLeaderOfferTo" to self)
        rule.awaitTrue { rule.onAllNodesWithText("Liderança do comboio").fetchSemanticsNodes().isNotEmpty() }
        // Accepting makes this rider leader again and clears the offer in the stored document as
        // well.
        rule.onNodeWithText("Aceitar").performClick()
        rule.awaitTrue { viewModel.roomInfo.value?.leaderUid == self }
        assertNull(roomDoc().pendingLeaderOfferTo)
        rule.awaitTrue { viewModel.isLeader.value }
        rule.onNodeWithText("Liderança do comboio").assertDoesNotExist()
    }

    @Test
    fun declineAndWithdrawClearTheOffer() {
        joinAsLeader()
        addBia()
        rule.onNodeWithContentDescription("Painel do comboio").performClick()
        rule.onNodeWithText("Oferecer").performScrollTo().performClick()
        rule.awaitTrue { viewModel.roomInfo.value?.pendingLeaderOfferTo == "bia" }
        rule.onNodeWithText("Oferta pendente para Bia").performScrollTo()
        // Withdrawing the offer must clear it both in Firestore and in the view model.
        rule.onNodeWithText("Retirar oferta").performScrollTo().performClick()
        rule.awaitTrue { roomDoc().pendingLeaderOfferTo == null && viewModel.roomInfo.value?.pendingLeaderOfferTo == null }
        rule.onNodeWithText("Fechar").performScrollTo().performClick()

        writeRoom("leaderUid" to "bia", "pendingLeaderOfferTo" to viewModel.selfRider.value.id)
        rule.awaitTrue { rule.onAllNodesWithText("Recusar").fetchSemanticsNodes().isNotEmpty() }
        // Declining clears the offer but leaves Bia as leader.
        rule.onNodeWithText("Recusar").performClick()
        rule.awaitTrue { viewModel.roomInfo.value?.pendingLeaderOfferTo == null }
        assertEquals("bia", roomDoc().leaderUid)
        assertNull(roomDoc().pendingLeaderOfferTo)
        rule.onNodeWithText("Liderança do comboio").assertDoesNotExist()
    }

    @Test
    fun chatBubbleHidesTwoMinutesAfterItsTimestamp() {
        joinAsLeader()
        val now = System.currentTimeMillis()
        addBia(RiderDoc("Bia", -23.548, -46.63, chatMessage = "Parada no posto", chatMessageTimestamp = now))
        // Caio's message is 118.5 s old and Bia's is new. After the 1.6 s sleep, Caio's message is
        // past two minutes while Bia's is only about 1.6 s old.
        putCompanion(code, "caio", RiderDoc("Caio", -23.552, -46.63, chatMessage = "Quase sem gasolina", chatMessageTimestamp = now - 118_500))
        rule.awaitTrue { rule.onAllNodesWithText("Quase sem gasolina").fetchSemanticsNodes().isNotEmpty() }

        Thread.sleep(1_600)
        // The wall clock must pass the two-minute mark first, and advancing the Compose clock by 2
        // s then lets time-driven UI updates run.
        rule.mainClock.advanceTimeBy(2_000)
        rule.awaitTrue { rule.onAllNodesWithText("Quase sem gasolina").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Parada no posto").assertExists()
    }
}
