/*
 * Tests for the convoy rules: CommsTierSelector's timed switching between FIRESTORE and LORA, and
 * the isLeader and resolveDestination functions. The tier test runs on runTest's virtual clock.
 * The selector's inputs are MutableStateFlows changed by hand, and its coroutines run in
 * backgroundScope, which is cancelled when the test ends.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.CommsTier.FIRESTORE
import com.wellanix.app.data.CommsTier.LORA
import com.wellanix.app.data.CommsTierSelector
import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.RoomInfo
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric only because coroutines outside its sandbox poison android.os.Build for later tests.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ConvoyRulesTest {
    private val self = ConvoyRider("me", "Ana", 0.0, 0.0, isSelf = true)
    private val bia = ConvoyRider("c1", "Bia", -23.0, -46.0)
    private val caio = ConvoyRider("c2", "Caio", -21.0, -44.0)
    /**
     * The room's leader is the self rider's uid "me", and its destination is -22.0, -43.0.
     */
    private val room = RoomInfo("ABC234", null, "me", destinationLat = -22.0, destinationLng = -43.0)

    @Test
    fun tierPromotesAfterSevenSecondsDemotesAfterNineAndFlipBackCancels() = runTest {
        val internet = MutableStateFlow(false)
        val joined = MutableStateFlow(true)
        val selector = CommsTierSelector(internet, joined, MutableStateFlow(false), backgroundScope)
        selector.start()
        // runCurrent lets the selector collect the current values before virtual time moves, so
        // the timings below count from a collected state.
        runCurrent()
        // Joined without internet, the tier is still FIRESTORE at 8.999 s and LORA by 9.001 s.
        advanceTimeBy(8_999)
        assertEquals(FIRESTORE, selector.activeTier.value)
        advanceTimeBy(2)
        assertEquals(LORA, selector.activeTier.value)

        internet.value = true
        runCurrent()
        // With internet back, the tier stays LORA until 6.999 s and is FIRESTORE by 7.001 s.
        advanceTimeBy(6_999)
        assertEquals(LORA, selector.activeTier.value)
        advanceTimeBy(2)
        assertEquals(FIRESTORE, selector.activeTier.value)

        // Leaving and rejoining while online leaves FIRESTORE in place.
        joined.value = false
        runCurrent()
        advanceTimeBy(8_000)
        joined.value = true
        runCurrent()
        advanceTimeBy(30_000)
        assertEquals(FIRESTORE, selector.activeTier.value)

        internet.value = false
        runCurrent()
        advanceTimeBy(9_001)
        // Online again for only 6 s, short of the 7 s promotion, then offline: the pending switch
        // is dropped and LORA stays.
        internet.value = true
        runCurrent()
        advanceTimeBy(6_000)
        internet.value = false
        runCurrent()
        advanceTimeBy(30_000)
        assertEquals(LORA, selector.activeTier.value)
    }

    @Test
    fun leaderIsOnlyTheRoomsLeaderUid() {
        // A rider is leader only when the room's leaderUid equals the rider's uid; with no room,
        // nobody is leader.
        assertTrue(isLeader(room, self))
        assertFalse(isLeader(room.copy(leaderUid = "c1"), self))
        assertFalse(isLeader(null, self))
    }

    @Test
    fun destinationPrefersDistressedThenFollowedRiderThenRoom() {
        val riders = listOf(self, bia, caio)
        // A distressed rider wins over the followed one.
        assertEquals(-23.0 to -46.0, resolveDestination(room, riders, "c2", bia))
        assertEquals(-21.0 to -44.0, resolveDestination(room, riders, "c2", null))
        assertEquals(-22.0 to -43.0, resolveDestination(room, riders, null, null))
        // An unknown followed id gives null rather than falling back to the room destination.
        assertNull(resolveDestination(room, riders, "gone", null))
        // A room destination missing either coordinate gives null.
        assertNull(resolveDestination(room.copy(destinationLng = null), riders, null, null))
    }
}
