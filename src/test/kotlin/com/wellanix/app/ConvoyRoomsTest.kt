/*
 * Runs MainActivity under Robolectric against Firebase and checks convoy room flows end to end:
 * onboarding with a saved callsign, creating, joining by code, failing on an unknown code,
 * rejoining a saved room, finalizing as leader, and being dropped when the leader deletes the
 * room. Each check reads the Compose tree, the Firestore documents under convoys/<code> and its
 * riders subcollection, and the last room code in RiderIdentityStore. Rooms led by someone else
 * are written straight to Firestore with leader id "lead", so the rider under test joins as a
 * follower.
 */
package com.wellanix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.wellanix.app.data.ConvoyRoomDoc
import com.wellanix.app.data.RiderDoc
import com.wellanix.app.data.RiderIdentityStore
import com.wellanix.app.data.RoomJoinState
import com.wellanix.app.data.createRiderDataStore
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvoyRoomsTest {
    /**
     * An empty rule, because ActivityScenario launches the activity in each test; the rule only
     * finds and drives the Compose content it sets.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun room(code: String) = Firebase.firestore.collection("convoys").document(code)

    /**
     * Blocks until the riders subcollection is read and returns its document ids, which is empty
     * once every rider doc is gone.
     */
    private fun riderIds(code: String) = runBlocking { room(code).collection("riders").get().documents.map { it.id } }

    /**
     * Takes the first value of lastRoomCode from a new store; null means no room is saved.
     */
    private fun savedRoomCode() = runBlocking { RiderIdentityStore(createRiderDataStore()).lastRoomCode.first() }

    /** A room led by "lead" (callsign "Lia"), as another phone would have created it. */
    private fun otherLeadersRoom(name: String? = null): String {
        // Six random characters from the same alphabet the create test's regex accepts, so each
        // call writes a fresh room document.
        val code = (1..6).map { "23456789ABCDEFGHJKMNPQRSTUVWXYZ".random() }.joinToString("")
        runBlocking { room(code).set(ConvoyRoomDoc("lead", createdAt = 1L, name = name, leaderUid = "lead")) }
        putCompanion(code, "lead", RiderDoc(callsign = "Lia", latitude = -23.551, longitude = -46.634))
        return code
    }

    /**
     * Fills the onboarding fields, found by their labels, and taps the connect button.
     */
    private fun typeJoin(callsign: String, code: String) {
        rule.onNodeWithText("Seu indicativo").performTextReplacement(callsign)
        rule.onNodeWithText("Código do Comboio (6 dígitos)").performTextReplacement(code)
        rule.onNodeWithText("Conectar ao Comboio").performClick()
    }

    @Test
    fun startShowsOnboardingWithSavedCallsign() {
        grantPermissions()
        seedIdentity("Ana", null)
        ActivityScenario.launch(MainActivity::class.java)
        // Passes once a single node carries both the field label and the value "Ana", meaning the
        // saved callsign was loaded into the field.
        rule.awaitTrue { rule.onAllNodes(hasText("Seu indicativo") and hasText("Ana")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Entrar no Comboio").assertIsDisplayed()
        rule.onNodeWithContentDescription("Painel do comboio").assertExists()
    }

    @Test
    fun createConvoyMakesRiderLeaderAndSavesCode() {
        grantPermissions()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val viewModel = scenario.viewModel()
        rule.onNodeWithText("Seu indicativo").performTextReplacement("Ana")
        rule.onNodeWithText("Criar Nova Sala no Comboio").performClick()
        rule.awaitTrue { viewModel.roomInfo.value != null }

        // The cast throws if the state is anything but Joined, which fails the test there.
        val code = (viewModel.roomJoinState.value as RoomJoinState.Joined).roomCode
        assertTrue(code, Regex("[23456789ABCDEFGHJKMNPQRSTUVWXYZ]{6}").matches(code))
        assertEquals(viewModel.selfRider.value.id, viewModel.roomInfo.value!!.leaderUid)
        rule.awaitTrue { viewModel.isLeader.value }
        rule.onNodeWithText("Manada").assertIsDisplayed()
        rule.onNodeWithText("Entrar no Comboio").assertDoesNotExist()
        assertEquals(code, savedRoomCode())
    }

    @Test
    fun joinConvoyShowsCompanions() {
        val code = otherLeadersRoom(name = "Serra")
        grantPermissions()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val viewModel = scenario.viewModel()
        typeJoin("Ana", code)
        rule.awaitTrue { viewModel.allRiders.value.any { it.callsign == "Lia" } }

        // Joined carries the room's name as well as its code, here "Serra" from otherLeadersRoom.
        assertEquals(RoomJoinState.Joined(code, "Serra"), viewModel.roomJoinState.value)
        rule.onNodeWithText("Lia").assertExists()
        rule.onNodeWithText("Serra").assertIsDisplayed()
        rule.onNodeWithText("Entrar no Comboio").assertDoesNotExist()
        rule.awaitTrue { savedRoomCode() == code }
    }

    @Test
    fun joinUnknownCodeShowsNotFoundAndSavesNothing() {
        grantPermissions()
        ActivityScenario.launch(MainActivity::class.java)
        // "ZZZZZZ" is well formed, but no room is written for it, so the lookup finds nothing.
        typeJoin("Ana", "ZZZZZZ")
        rule.awaitTrue { rule.onAllNodesWithText("Código de comboio não encontrado").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Entrar no Comboio").assertIsDisplayed()
        assertNull(savedRoomCode())
    }

    @Test
    fun rejoinSavedRoomWithSavedCallsign() {
        val code = otherLeadersRoom()
        grantPermissions()
        seedIdentity("Ana", code)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val viewModel = scenario.viewModel()
        rule.awaitTrue { (viewModel.roomJoinState.value as? RoomJoinState.Joined)?.roomCode == code }

        // The rider document is keyed by the signed-in Firebase user's uid.
        val selfDoc = room(code).collection("riders").document(Firebase.auth.currentUser!!.uid)
        // Polls until the document exists and its callsign reads "Ana". exists is checked before
        // decoding because the doc may not be written yet.
        rule.awaitTrue { runBlocking { selfDoc.get().takeIf { it.exists }?.data<RiderDoc>()?.callsign } == "Ana" }
        rule.onNodeWithText("Entrar no Comboio").assertDoesNotExist()
    }

    @Test
    fun leaderFinalizeDeletesRoomAndRiders() {
        grantPermissions()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val viewModel = scenario.viewModel()
        viewModel.createRoom("Ana", null)
        rule.awaitTrue { viewModel.isLeader.value }
        val code = viewModel.roomInfo.value!!.roomCode
        // A second rider doc, so finalizing must delete more than the leader's own.
        putCompanion(code, "bia", RiderDoc(callsign = "Bia"))
        rule.awaitTrue { riderIds(code).size == 2 }

        rule.onNodeWithContentDescription("Painel do comboio").performClick()
        // The panel scrolls and the finalize button sits low in the leader layout, so it is
        // scrolled into view before the click.
        rule.onNodeWithText("Finalizar comboio").performScrollTo().performClick()
        rule.awaitTrue { viewModel.roomJoinState.value == RoomJoinState.NotJoined && savedRoomCode() == null }

        assertFalse(runBlocking { room(code).get().exists })
        assertEquals(emptyList<String>(), riderIds(code))
        rule.onNodeWithText("Entrar no Comboio").assertIsDisplayed()
        // The leader who finalized does not get the "leader ended" notice that followers see.
        rule.onNodeWithText("O Líder encerrou este comboio.").assertDoesNotExist()
    }

    @Test
    fun riderReturnsToOnboardingWhenLeaderEndsConvoy() {
        val code = otherLeadersRoom()
        grantPermissions()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val viewModel = scenario.viewModel()
        viewModel.joinRoom(code, "Ana")
        val selfId = Firebase.auth.currentUser!!.uid
        rule.awaitTrue { selfId in riderIds(code) && viewModel.allRiders.value.size == 2 }

        // Deletes only the room document and leaves the rider docs; the app must notice this and
        // leave on its own.
        runBlocking { room(code).delete() }
        rule.awaitTrue { viewModel.roomJoinState.value == RoomJoinState.RoomFinalized }
        rule.onNodeWithText("O Líder encerrou este comboio.").assertIsDisplayed()
        rule.onNodeWithText("Entrar no Comboio").assertIsDisplayed()
        // Leaving removes only the app's own rider doc; "lead" stays in place.
        rule.awaitTrue { riderIds(code) == listOf("lead") }
    }
}
