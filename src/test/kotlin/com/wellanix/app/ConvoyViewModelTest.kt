/*
 * Drives ConvoyViewModel through the running MainActivity under Robolectric and checks its timing
 * and media. It covers publish intervals per link and SOS state, SOS alert repeats, which
 * destination wins, chat trimming and pings, and voice note upload, playback and expiry. Intervals
 * are measured by stepping the main clock with advanceMainClock. Sounds are read from Robolectric
 * shadows and told apart by duration: 350 ms tones are alerts and 120 ms tones are chat pings.
 */
package com.wellanix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.wellanix.app.data.CommsTier
import com.wellanix.app.data.ConvoyRoomDoc
import com.wellanix.app.data.RiderDoc
import com.wellanix.app.data.RoomInfo
import com.wellanix.app.data.RoomJoinState
import com.wellanix.app.viewmodel.ConvoyViewModel
import com.wellanix.app.viewmodel.ConvoyViewModel.RouteRegionTarget
import com.wellanix.app.viewmodel.computeRouteRegionTarget
import com.wellanix.app.viewmodel.pendingLeadershipOfferForMe as offerForMe
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ConvoyViewModelTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * JUnit builds a new instance for each test method, so each test gets its own room code and
     * document.
     */
    private val code = (1..6).map { "23456789ABCDEFGHJKMNPQRSTUVWXYZ".random() }.joinToString("")
    private val room get() = Firebase.firestore.collection("convoys").document(code)
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: ConvoyViewModel

    @Before
    fun setUp() {
        ShadowToneGenerator.reset()
        // Every media source reports 1000 ms length and no preparation delay, so any URL can be
        // prepared. Each created player is recorded for later data-source checks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
    }

    /**
     * Writes a room led by "lead" plus the given companions, then seeds identity "Ana" with this
     * code so the app rejoins on start. It waits until the own rider doc exists and allRiders
     * counts every companion plus self.
     */
    private fun launchInRoom(vararg companions: Pair<String, RiderDoc>) {
        runBlocking { room.set(ConvoyRoomDoc(leaderUid = "lead")) }
        companions.forEach { (id, doc) -> putCompanion(code, id, doc) }
        useMapStandIn()
        grantPermissions()
        seedIdentity("Ana", code)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        vm = scenario.viewModel()
        rule.awaitTrue {
            vm.roomJoinState.value is RoomJoinState.Joined && vm.roomInfo.value != null &&
                ownDoc() != null && vm.allRiders.value.size == companions.size + 1
        }
    }

    private fun ownDoc(): RiderDoc? = runBlocking {
        room.collection("riders").document(vm.selfRider.value.id).get().data<RiderDoc?>()
    }

    private fun alertTones() = ShadowToneGenerator.getPlayedTones().count { it.duration().toMillis() == 350L }

    private fun pings() = ShadowToneGenerator.getPlayedTones().count { it.duration().toMillis() == 120L }

    // Delivers a fix, then steps the looper clock by 100 ms until the own doc shows it.
    private fun msUntilPublished(lat: Double, speedMs: Float = 0f): Double {
        // Only the latitude differs between fixes, so it marks which fix reached the document. The
        // result has 100 ms resolution, which is why callers compare with a 100 ms tolerance. The
        // loop stops with an error after 30 s of clock time.
        vm.locationTracker.deliverFix(lat, -43.0, speedMs)
        var elapsed = 0L
        while (ownDoc()?.latitude != lat) {
            check(elapsed < 30_000) { "latitude $lat never published" }
            advanceMainClock(100)
            elapsed += 100
        }
        return elapsed.toDouble()
    }

    private fun recordVoice(bytes: Int) {
        vm.startVoiceRecording()
        rule.awaitTrue { vm.isRecordingVoice.value }
        // The note's content and size come from these bytes, written while recording is on. The
        // tests expect notes of 2,000 bytes or more to be sent, and a 1,999-byte one to leave the
        // current note in place.
        File(RuntimeEnvironment.getApplication().cacheDir, "voice_message.m4a").writeBytes(ByteArray(bytes))
        vm.stopVoiceRecordingAndSend()
    }

    @Test
    fun publishesOwnPositionOnFirestoreTierEveryTenSeconds() {
        launchInRoom()
        advanceMainClock(8_500)
        assertEquals(CommsTier.FIRESTORE, vm.activeTier.value)
        advanceMainClock(1_000)
        assertEquals(CommsTier.LORA, vm.activeTier.value)

        setValidatedInternet(true)
        assertEquals(7_000.0, msUntilPublished(-22.9), 100.0)
        assertEquals(CommsTier.FIRESTORE, vm.activeTier.value)
        assertEquals(10_000.0, msUntilPublished(-22.8), 100.0)
    }

    /**
     * With SOS on, a still rider publishes every 5 s. Speed takes effect from the following
     * interval: the first moving fix still waits 5 s and the next one 1 s. After cancelling, a
     * moving rider is back to 10 s.
     */
    @Test
    fun sosPublishesEverySecondWhenMovingElseEveryFive() {
        launchInRoom()
        setValidatedInternet(true)
        vm.toggleSos()
        msUntilPublished(-22.0)
        assertEquals(5_000.0, msUntilPublished(-22.1), 100.0)
        assertEquals(5_000.0, msUntilPublished(-22.2, speedMs = 3f), 100.0)
        assertEquals(1_000.0, msUntilPublished(-22.3, speedMs = 3f), 100.0)
        vm.cancelSos()
        msUntilPublished(-22.4, speedMs = 3f)
        assertEquals(10_000.0, msUntilPublished(-22.5, speedMs = 3f), 100.0)
    }

    /**
     * Tapping the button publishes the default reason "Emergência / Socorro", and 13 s bring six
     * alert tones. After cancelling, the reason is emptied and 30 more seconds add no tone.
     */
    @Test
    fun sosPublishesReasonAndRepeatsAlertUntilCancelled() {
        launchInRoom()
        setValidatedInternet(true)
        rule.onNodeWithText("SOS").performClick()
        rule.awaitTrue { ownDoc()!!.isSos }
        assertEquals("Emergência / Socorro", ownDoc()!!.sosReason)
        advanceMainClock(13_000)
        assertEquals(6, alertTones())

        rule.onNodeWithText("Cancelar SOS").performClick()
        rule.awaitTrue { !ownDoc()!!.isSos }
        assertEquals("", ownDoc()!!.sosReason)
        advanceMainClock(30_000)
        assertEquals(6, alertTones())
    }

    /**
     * Destination priority, highest first: a companion in SOS, then the followed rider, then the
     * room destination. Each level shows in the region key prefix, shared:, target: or distress:,
     * and only distress sets the emergency flag. Ending the companion's SOS falls back to the
     * followed rider, and stopGoingToRider falls back to the room destination.
     */
    @Test
    fun companionSosOutranksFollowedRiderAndRoomDestination() {
        launchInRoom("c1" to RiderDoc("Bia", -23.0, -46.0), "c2" to RiderDoc("Caio", -21.0, -44.0))
        runBlocking { room.updateFields("destinationLat" to -22.0, "destinationLng" to -43.0) }
        rule.awaitTrue { vm.destination.value == -22.0 to -43.0 }
        assertEquals(RouteRegionTarget("shared:-22.0,-43.0", false), vm.routeRegionTarget.value)
        vm.goToRider("c2")
        rule.awaitTrue { vm.destination.value == -21.0 to -44.0 }
        assertEquals(RouteRegionTarget("target:c2", false), vm.routeRegionTarget.value)

        putCompanion(code, "c1", RiderDoc("Bia", -23.0, -46.0, isSos = true, sosReason = "Pneu furado"))
        rule.awaitTrue { vm.distressedCompanion.value?.id == "c1" && vm.destination.value == -23.0 to -46.0 }
        assertEquals(RouteRegionTarget("distress:c1", true), vm.routeRegionTarget.value)
        rule.onNodeWithText("SOS: Bia").assertIsDisplayed()
        advanceMainClock(13_000)
        assertEquals(6, alertTones())

        putCompanion(code, "c1", RiderDoc("Bia", -23.0, -46.0))
        rule.awaitTrue { vm.distressedCompanion.value == null && vm.destination.value == -21.0 to -44.0 }
        advanceMainClock(30_000)
        assertEquals(6, alertTones())
        vm.stopGoingToRider()
        rule.awaitTrue { vm.destination.value == -22.0 to -43.0 }
        // A room with a latitude but no longitude yields no region target.
        assertNull(vm.computeRouteRegionTarget(RoomInfo(code, null, "lead", destinationLat = -22.0), null, null))

        val me = vm.selfRider.value
        // The offer counts as the rider's own only when pendingLeaderOfferTo equals the own id;
        // another id or a null room gives false.
        assertTrue(vm.offerForMe(RoomInfo(code, null, "lead", pendingLeaderOfferTo = me.id), me))
        assertFalse(vm.offerForMe(RoomInfo(code, null, "lead", pendingLeaderOfferTo = "c2"), me))
        assertFalse(vm.offerForMe(null, me))
    }

    @Test
    fun chatIsTrimmedCappedAndOnlyNewCompanionMessagesPing() {
        // A message already there at join makes no ping; a later timestamp pings once.
        launchInRoom("c1" to RiderDoc("Bia", -23.0, -46.0, chatMessage = "Oi", chatMessageTimestamp = 1))
        rule.waitForIdle()
        assertEquals(0, pings())
        putCompanion(code, "c1", RiderDoc("Bia", -23.0, -46.0, chatMessage = "Bora", chatMessageTimestamp = 2))
        rule.awaitTrue { pings() == 1 }

        setValidatedInternet(true)
        // Whitespace-only text leaves the stored message empty and adds no ping.
        vm.sendChatMessage("   ")
        rule.waitForIdle()
        assertEquals("", ownDoc()!!.chatMessage)
        assertEquals(1, pings())
        // Leading spaces are trimmed and the result is cut to 80 characters. Trimming leaves 16 +
        // 90 = 106 characters, of which "Parada no posto " and 64 x's remain.
        vm.sendChatMessage("  Parada no posto " + "x".repeat(90))
        rule.awaitTrue { ownDoc()!!.chatMessage.isNotEmpty() }
        assertEquals("Parada no posto " + "x".repeat(64), ownDoc()!!.chatMessage)
    }

    @Test
    fun voiceNoteIsUploadedPlayedByCompanionsAndExpires() {
        launchInRoom()
        setValidatedInternet(true)
        recordVoice(2_000)
        rule.awaitTrue { ownDoc()!!.voiceMessageUrl.isNotEmpty() }
        // The uploaded URL is a file URI under convoys/<code>/voice/ holding the same 2,000 bytes.
        val file = File(URI(ownDoc()!!.voiceMessageUrl))
        assertTrue(file.path, file.isFile && file.path.contains("convoys/$code/voice/"))
        assertEquals(2_000L, file.length())
        assertTrue(ownDoc()!!.voiceMessageTimestamp > 0)

        val url = "file:///tmp/bia.m4a"
        putCompanion(code, "c1", RiderDoc("Bia", -23.0, -46.0, voiceMessageUrl = url, voiceMessageTimestamp = 5))
        rule.awaitTrue { players.any { it.dataSource == DataSource.toDataSource(url) } }

        // After 600,000 ms, that is 10 minutes, the own note is cleared from the document, its
        // file is deleted and its timestamp is reset to 0.
        advanceMainClock(600_000)
        rule.awaitTrue { ownDoc()!!.voiceMessageUrl.isEmpty() && !file.exists() }
        assertEquals(0L, ownDoc()!!.voiceMessageTimestamp)
    }

    @Test
    fun voiceExpiryKeepsNewerNoteDropsShortOnesAndSkipsSeededNotes() {
        val seeded = "file:///tmp/old.m4a"
        launchInRoom("c1" to RiderDoc("Bia", -23.0, -46.0, voiceMessageUrl = seeded, voiceMessageTimestamp = 1))
        setValidatedInternet(true)
        recordVoice(2_500)
        rule.awaitTrue { ownDoc()!!.voiceMessageUrl.isNotEmpty() }
        val first = File(URI(ownDoc()!!.voiceMessageUrl))
        // Notes are recorded at 0 s and 300 s, then a 1,999-byte recording changes nothing. After
        // another 300 s the first note, now 600 s old, is deleted. The second, 300 s old, stays
        // current and is the only file left in its folder. The companion note present at launch is
        // never played.
        advanceMainClock(300_000)
        recordVoice(2_500)
        rule.awaitTrue { File(URI(ownDoc()!!.voiceMessageUrl)) != first }
        val second = File(URI(ownDoc()!!.voiceMessageUrl))
        recordVoice(1_999)

        advanceMainClock(300_000)
        rule.awaitTrue { !first.exists() }
        assertEquals(second, File(URI(ownDoc()!!.voiceMessageUrl)))
        assertEquals(listOf(second.name), second.parentFile!!.list()!!.toList())
        assertTrue(players.none { it.dataSource == DataSource.toDataSource(seeded) })
    }
}
