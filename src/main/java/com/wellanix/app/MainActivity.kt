/*
 * Sets up the platform context, builds the location tracker, asks for location and microphone
 * permissions, and hands the tracker and a location-denied flag to the Compose App. The permission
 * answer arrives later, through a callback. So the screen first composes with the flag false and
 * recomposes once the callback sets it.
 */
package com.wellanix.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.wellanix.app.data.AndroidPlatformContext
import com.wellanix.app.data.createLocationTracker

/** The app's start: platform setup, the location and microphone permissions, then [App]. */
class MainActivity : ComponentActivity() {
    private var locationPermissionDenied by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before createLocationTracker, which reads AndroidPlatformContext.appContext.
        AndroidPlatformContext.init(this)
        val locationTracker = createLocationTracker()
        // Either precise or approximate location counts as granted, and the RECORD_AUDIO answer is
        // not read here. Example: fine denied and coarse granted gives locationGranted true, which
        // hides the banner and starts tracking.
        val requestPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            val locationGranted = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            locationPermissionDenied = !locationGranted
            // The tracker does nothing without the permission, so it is started again after a grant.
            if (locationGranted) locationTracker.startTracking()
        }
        requestPermissions.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
            ),
        )
        // The settings lambda opens this app's system details page through a package: URI built
        // from packageName.
        setContent {
            App(
                locationTracker = locationTracker,
                locationPermissionDenied = locationPermissionDenied,
                onOpenLocationSettings = {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                },
            )
        }
    }
}
