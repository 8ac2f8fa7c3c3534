/*
 * Robolectric tests for the app's Android-backed parts: the location tracker, connectivity
 * observer, voice recorder, sound player and tile loader. Some tests launch MainActivity through
 * ActivityScenario and drive it through its view model and Compose UI. Others build one component
 * directly from the application context. State is shared through Android itself: sticky battery
 * broadcasts, granted permissions, the shadow connectivity manager and tone generator, and files
 * under the app's cache and files directories. The one piece of private state the API does not
 * expose, the registered fused-location callback, is read by reflection.
 */
package com.wellanix.app.data

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.location.LocationCallback
import com.wellanix.app.MainActivity
import com.wellanix.app.awaitTrue
import com.wellanix.app.deliverFix
import com.wellanix.app.grantPermissions
import com.wellanix.app.useMapStandIn
import com.wellanix.app.viewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class AndroidPartsTest {
    /**
     * An empty rule, because ActivityScenario launches the activity rather than the rule; the
     * rule's node finders and waits then act on whatever Compose content that activity shows.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Read on each use, so every test gets the application Robolectric set up for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sticky, so code that reads the battery later still gets the last level and scale; the
     * percentage is level over scale, so 45 and 50 give 90.
     */
    private fun sendBattery(level: Int, scale: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale),
    )

    /**
     * Reads the private fusedCallback field declared on AndroidLocationTracker, so the tracker
     * passed in must be that class; null means no location updates are registered.
     */
    private fun registeredCallback(tracker: LocationTracker): LocationCallback? =
        AndroidLocationTracker::class.java.getDeclaredField("fusedCallback")
            .apply { isAccessible = true }.get(tracker) as LocationCallback?

    @Test
    fun gpsFixMovesOwnRiderWithSpeedBearingAndBattery() {
        // Granted before launch so the activity can start tracking without asking for permission.
        grantPermissions()
        sendBattery(level = 45, scale = 50)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val viewModel = scenario.viewModel()

        // 10 m/s becomes 36 km/h through the ×3.6 conversion asserted below.
        viewModel.locationTracker.deliverFix(-22.9068, -43.1729, speedMs = 10f, bearing = 90f)
        // The update reaches selfRider asynchronously, so the test waits for the new latitude
        // before reading the other fields.
        rule.awaitTrue { viewModel.selfRider.value.latitude == -22.9068 }

        val self = viewModel.selfRider.value
        assertEquals(-43.1729, self.longitude, 0.0)
        assertEquals(36f, self.speedKmh, 0.01f)
        assertEquals(90f, self.bearing, 0f)
        // 45 on a scale of 50 from the sticky broadcast above gives 90 percent.
        assertEquals(90, self.batteryPct)
        assertTrue(self.lastSeenTimestamp > 0)
    }

    @Test
    fun deniedLocationShowsBannerThatOpensAppSettings() {
        // No permissions are granted here, so the activity asks for them. The test answers by
        // denying every permission in that request.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val viewModel = scenario.viewModel()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        }

        rule.onNodeWithText("Permissão de localização negada").assertIsDisplayed()
        // After the denial no fused callback is registered, and the own rider keeps its starting
        // latitude.
        assertNull(registeredCallback(viewModel.locationTracker))
        assertEquals(-23.5505, viewModel.selfRider.value.latitude, 0.0)

        rule.onNodeWithText("Abrir configurações").performClick()
        rule.waitForIdle()
        var started: Intent? = null
        // onActivity runs its block before returning, so the captured intent is already set for
        // the asserts below.
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started?.action)
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:com.wellanix.app"), started?.data)
    }

    @Test
    fun batteryKeepsPreviousValueOnBadReadings() {
        grantPermissions()
        // Built directly, without an activity; startTracking is called before any position is
        // delivered.
        val tracker = AndroidLocationTracker(app)
        tracker.startTracking()
        // The percentage is checked only after a position update, with the given battery broadcast
        // sent just before it.
        fun batteryAfterFix(level: Int, scale: Int): Int {
            sendBattery(level, scale)
            tracker.deliverFix(-23.0, -46.0)
            return tracker.currentLocation.value.batteryPct
        }

        assertEquals(90, batteryAfterFix(45, 50))
        // A negative level, a zero scale and a level above its scale are each ignored, keeping the
        // last good 90; 7 of 10 then gives 70.
        assertEquals(90, batteryAfterFix(-1, 100))
        assertEquals(90, batteryAfterFix(50, 0))
        assertEquals(90, batteryAfterFix(150, 100))
        assertEquals(70, batteryAfterFix(7, 10))
    }

    @Test
    fun validatedInternetLastsWhileAnyValidatedNetworkRemains() {
        val observer = AndroidConnectivityObserver(app).apply { start() }
        // single() also checks that start registered exactly one network callback.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val (wifi, mobile) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onAvailable(mobile)
        // Losing one of two available networks keeps the flag true; only losing the last one
        // clears it.
        callback.onLost(wifi)
        assertTrue(observer.hasValidatedInternet.value)
        callback.onLost(mobile)
        assertFalse(observer.hasValidatedInternet.value)
        observer.stop()
    }

    @Test
    fun recorderNeedsMicPermissionAndReturnsRecordedBytes() = runBlocking {
        val recorder = AndroidVoiceRecorder(app)
        // Without RECORD_AUDIO granted, recording refuses to start.
        assertFalse(recorder.startRecording())

        grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A leftover file from an earlier recording, which a successful start must delete.
        val file = File(app.cacheDir, "voice_message.m4a").apply { writeBytes(ByteArray(10)) }
        assertTrue(recorder.startRecording())
        assertFalse("old recording must be dropped", file.exists())
        val recorded = ByteArray(3_000) { it.toByte() }
        // The test writes the recording bytes itself; stopRecording is expected to return the
        // file's contents unchanged.
        file.writeBytes(recorded)
        assertArrayEquals(recorded, recorder.stopRecording())
    }

    @Test
    fun alertPlaysThreeLongBeepsAndChatPingOneShort() = runTest {
        // The played-tone record is static, so clearing it keeps tones from other tests out of the
        // list.
        ShadowToneGenerator.reset()
        val player = AndroidSoundPlayer()
        player.playAlert()
        player.playChatPing()

        val tones = ShadowToneGenerator.getPlayedTones()
        // Order matters: the alert's three 350 ms beeps come before the ping's single 120 ms beep.
        assertEquals(listOf(350L, 350L, 350L, 120L), tones.map { it.duration().toMillis() })
        assertTrue(tones.all { it.type() == ToneGenerator.TONE_PROP_BEEP })
    }

    @Test
    fun tileLoaderUsesOfflineThenCacheThenNetwork() = runBlocking {
        useMapStandIn()
        // Port 1 on loopback is expected to have no listener, so any network fetch of this URL
        // fails.
        val broken = "http://127.0.0.1:1/tile.png"
        val store = AndroidOfflineTileStore(app.filesDir)
        // One tile (zoom 5, x 10, y 12) is saved in the offline store before the loader exists.
        store.downloadRegion("r", "Rota", listOf(TileCoord(5, 10, 12, GoogleTileConfig.tileUrl(5, 10, 12)))) { _, _ -> }
        val loader = AndroidTileLoader(app.cacheDir, store)
        val tilesDir = File(app.cacheDir, "map_tiles")

        // The offline tile is served even with an unreachable URL, and it is not copied into the
        // map_tiles cache.
        assertNotNull(loader.loadTile("offline", broken, 5, 10, 12))
        assertFalse(File(tilesDir, "offline.png").exists())

        // A network tile is saved in the cache under its key, so the same key loads again later
        // with the broken URL.
        assertNotNull(loader.loadTile("net", GoogleTileConfig.tileUrl(6, 1, 2), 6, 1, 2))
        assertTrue(File(tilesDir, "net.png").length() > 0)
        assertNotNull(loader.loadTile("net", broken, 6, 1, 2))

        // x 999 lies outside the 64 columns of zoom 6, so the map service answers with an error
        // status.
        val badStatus = GoogleTileConfig.tileUrl(6, 1, 2).replace("x=1", "x=999")
        // A bad status and an unreachable URL both give null, and nothing is cached for the key.
        assertNull(loader.loadTile("missing", badStatus, 6, 3, 3))
        assertNull(loader.loadTile("missing", broken, 6, 3, 3))
        assertFalse(File(tilesDir, "missing.png").exists())
    }
}
