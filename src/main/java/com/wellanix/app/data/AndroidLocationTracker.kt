/*
 * Keeps one ConvoyRider snapshot of the local user in a state flow, starting from a placeholder id
 * and fixed coordinates until a fix arrives. startTracking first seeds the position from the last
 * known location. It then registers a high-accuracy fused location callback on the main looper,
 * and each result merges position, speed, bearing, battery and timestamp into the snapshot. The
 * update methods copy id, callsign, SOS, chat or voice fields into the same snapshot, so each
 * change replaces the whole value and keeps the other fields. The location methods return silently
 * unless fine or coarse permission is granted.
 */
package com.wellanix.app.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidLocationTracker(private val context: Context) : LocationTracker {

    /**
     * Collectors see this placeholder until a fix arrives or setSelfId is called.
     */
    private val _currentLocation = MutableStateFlow(
        ConvoyRider(
            id = "self-pending",
            callsign = "Você",
            latitude = -23.5505,
            longitude = -46.6333,
            isSelf = true
        )
    )
    override val currentLocation: StateFlow<ConvoyRider> = _currentLocation.asStateFlow()

    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private var fusedCallback: LocationCallback? = null

    /**
     * Returns the battery percentage, or the previous batteryPct when the broadcast is missing,
     * has invalid extras or yields a value outside 0..100.
     */
    private fun currentBatteryPct(): Int {
        return runCatching {
            // Reads the sticky battery broadcast without registering a receiver.
            val batteryIntent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Integer division truncates, so level 37 with scale 50 gives 37 * 100 / 50 = 74.
            if (level < 0 || scale <= 0) null else (level * 100 / scale)
        }.getOrNull()?.takeIf { it in 0..100 } ?: _currentLocation.value.batteryPct
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    override fun startTracking() {
        // Without permission, fusedCallback stays null, so a call made after permission is granted
        // can still start tracking.
        if (!hasLocationPermission()) return
        if (fusedCallback != null) return
        requestImmediateFix()
        // Asks for updates about every 1000 ms and accepts them as often as every 500 ms.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
            .setMinUpdateIntervalMillis(500L)
            .build()
        fusedCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Speed arrives in metres per second, and multiplying by 3.6 converts it to km/h,
                // so 10 m/s becomes 36 km/h. When speed or bearing is absent, the previous value
                // is kept.
                result.lastLocation?.let { loc ->
                    _currentLocation.value = _currentLocation.value.copy(
                        latitude = loc.latitude,
                        longitude = loc.longitude,
                        speedKmh = if (loc.hasSpeed()) loc.speed * 3.6f else _currentLocation.value.speedKmh,
                        bearing = if (loc.hasBearing()) loc.bearing else _currentLocation.value.bearing,
                        batteryPct = currentBatteryPct(),
                        lastSeenTimestamp = System.currentTimeMillis()
                    )
                }
            }
        }
        // Exceptions from requestLocationUpdates, such as a permission failure, are swallowed.
        runCatching {
            fusedClient.requestLocationUpdates(req, fusedCallback!!, Looper.getMainLooper())
        }
    }

    override fun requestImmediateFix() {
        if (!hasLocationPermission()) return
        runCatching {
            // The cached location can be null when there is no previous fix, and then nothing
            // changes. Otherwise only position and timestamp are updated.
            fusedClient.lastLocation.addOnSuccessListener { loc ->
                if (loc != null) {
                    _currentLocation.value = _currentLocation.value.copy(
                        latitude = loc.latitude,
                        longitude = loc.longitude,
                        lastSeenTimestamp = System.currentTimeMillis()
                    )
                }
            }
        }
    }

    override fun stopTracking() {
        // Clearing the field lets a later startTracking register again, and the snapshot keeps its
        // last values.
        fusedCallback?.let { runCatching { fusedClient.removeLocationUpdates(it) } }
        fusedCallback = null
    }

    override fun setSelfId(id: String) {
        _currentLocation.value = _currentLocation.value.copy(id = id)
    }

    override fun updateSelfCallsign(callsign: String) {
        _currentLocation.value = _currentLocation.value.copy(callsign = callsign)
    }

    /**
     * When SOS is cleared, the reason argument is ignored, sosReason becomes empty and
     * sosTimestamp becomes 0.
     */
    override fun updateSelfSos(isSos: Boolean, reason: String) {
        _currentLocation.value = _currentLocation.value.copy(
            isSos = isSos,
            sosReason = if (isSos) reason else "",
            sosTimestamp = if (isSos) System.currentTimeMillis() else 0L
        )
    }

    /**
     * The timestamp here comes from the device clock, whereas updateSelfVoiceMessage stores
     * whatever timestamp the caller passes.
     */
    override fun updateSelfChatMessage(text: String) {
        _currentLocation.value = _currentLocation.value.copy(
            chatMessage = text,
            chatMessageTimestamp = System.currentTimeMillis()
        )
    }

    override fun updateSelfVoiceMessage(url: String, timestamp: Long) {
        _currentLocation.value = _currentLocation.value.copy(
            voiceMessageUrl = url,
            voiceMessageTimestamp = timestamp
        )
    }
}
