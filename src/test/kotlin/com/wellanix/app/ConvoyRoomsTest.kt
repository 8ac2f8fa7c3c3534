package com.wellanix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.wellanix.app.data.RiderIdentityStore
import com.wellanix.app.data.RoomJoinState
import com.wellanix.app.data.createRiderDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvoyRoomsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun createConvoyMakesRiderLeaderAndSavesCode() {
        grantPermissions()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val viewModel = scenario.viewModel()
        rule.onNodeWithText("Seu indicativo").performTextReplacement("Ana")
        rule.onNodeWithText("Criar Nova Sala no Comboio").performClick()
        rule.awaitTrue { viewModel.roomInfo.value != null }

        val code = (viewModel.roomJoinState.value as RoomJoinState.Joined).roomCode
        assertTrue(code, Regex("[23456789ABCDEFGHJKMNPQRSTUVWXYZ]{6}").matches(code))
        assertEquals(viewModel.selfRider.value.id, viewModel.roomInfo.value!!.leaderUid)
        rule.awaitTrue { viewModel.isLeader.value }
        rule.onNodeWithText("Manada").assertIsDisplayed()
        rule.onNodeWithText("Entrar no Comboio").assertDoesNotExist()
        assertEquals(code, runBlocking { RiderIdentityStore(createRiderDataStore()).lastRoomCode.first() })
    }
}
