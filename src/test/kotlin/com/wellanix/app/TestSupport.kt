package com.wellanix.app

import android.Manifest
import android.location.Location
import android.net.ConnectivityManager
import android.os.Looper
import androidx.datastore.preferences.core.PreferencesFileSerializer
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.wellanix.app.data.AndroidLocationTracker
import com.wellanix.app.data.Keys
import com.wellanix.app.data.LocationTracker
import com.wellanix.app.data.RIDER_IDENTITY_DATASTORE_FILE
import com.wellanix.app.data.RiderDoc
import com.wellanix.app.viewmodel.ConvoyViewModel
import com.wellanix.stubs.MapServicesStandIn
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Helpers shared by the job tests: stand-ins, permissions, saved identity, network and GPS. */

fun useMapStandIn() {
    System.setProperty("wellanix.serviceBaseUrl", MapServicesStandIn.start())
}

fun grantPermissions(
    vararg permissions: String = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.RECORD_AUDIO,
    ),
) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

/** Writes a saved callsign and room code the way the app stores them, before the app starts. */
fun seedIdentity(callsign: String?, roomCode: String?) = runBlocking {
    val prefs = mutablePreferencesOf()
    callsign?.let { prefs[Keys.SAVED_CALLSIGN] = it }
    roomCode?.let { prefs[Keys.LAST_ROOM_CODE] = it }
    val file = RuntimeEnvironment.getApplication().filesDir.resolve(RIDER_IDENTITY_DATASTORE_FILE)
    file.outputStream().use { PreferencesFileSerializer.writeTo(prefs, it) }
}

/** The view model that App created for this activity. */
fun ActivityScenario<MainActivity>.viewModel(): ConvoyViewModel {
    var viewModel: ConvoyViewModel? = null
    onActivity { viewModel = ViewModelProvider(it)[ConvoyViewModel::class.java] }
    return checkNotNull(viewModel)
}

/** Tells the registered network callbacks that validated internet came (true) or went (false). */
fun setValidatedInternet(available: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val network = ShadowNetwork.newInstance(1)
    shadowOf(manager).networkCallbacks.forEach { if (available) it.onAvailable(network) else it.onLost(network) }
}

/** Delivers a GPS fix to the callback the tracker registered with the fused location client. */
fun LocationTracker.deliverFix(lat: Double, lng: Double, speedMs: Float = 0f, bearing: Float = 0f) {
    val callback = AndroidLocationTracker::class.java.getDeclaredField("fusedCallback")
        .apply { isAccessible = true }.get(this) as LocationCallback
    val location = Location("fused").apply {
        latitude = lat
        longitude = lng
        speed = speedMs
        this.bearing = bearing
    }
    callback.onLocationResult(LocationResult.create(listOf(location)))
}

/** Runs the main looper's clock forward, so the view model's delays elapse. */
fun advanceMainClock(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Writes a companion's rider document into the room, as that rider's phone would. */
fun putCompanion(roomCode: String, id: String, doc: RiderDoc) = runBlocking {
    Firebase.firestore.collection("convoys").document(roomCode).collection("riders").document(id).set(doc)
}

/** Waits until [condition] holds, letting the main looper and Compose run between checks. */
fun ComposeTestRule.awaitTrue(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition still not met after $timeoutMillis ms" }
        Thread.sleep(20)
    }
}
