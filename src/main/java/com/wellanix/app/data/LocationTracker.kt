package com.wellanix.app.data

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.StateFlow

interface LocationTracker {

    /** Latest GPS fix emitted by the native provider. */
    val currentLocation: StateFlow<ConvoyRider>

    /** Start listening to real GPS provider updates. */
    fun startTracking()

    /** Stop listening to provider updates. */
    fun stopTracking()

    /**
     * Trigger a quick active fix attempt.
     * Implementations should either use the latest active GPS update from
     * [currentLocation] or an immediate provider lookup.
     */
    fun requestImmediateFix()

    /** Set the local device ID for callsign resolution. */
    fun setSelfId(id: String)

    /** Update the local device callsign. */
    fun updateSelfCallsign(callsign: String)

    /** Update the local device SOS state. */
    fun updateSelfSos(isSos: Boolean, reason: String = "Emergência / Socorro")

    /** Update the local device chat broadcast message. */
    fun updateSelfChatMessage(text: String)

    /** Update the local device broadcasted voice message status. */
    fun updateSelfVoiceMessage(url: String, timestamp: Long)

    companion object {
        // Order runs clockwise from north in 45° steps; index i covers bearings near i × 45°.
        private val CARDINAL_PT = listOf(
            "Norte", "Nordeste", "Leste", "Sudeste",
            "Sul", "Sudoeste", "Oeste", "Noroeste",
        )

        // Haversine distance with a 6,371 km mean radius; one degree of latitude comes to about
        // 111,195 m.
        fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
            val earthRadius = 6_371_000.0
            val dLat = (lat2 - lat1) * (PI / 180)
            val dLon = (lon2 - lon1) * (PI / 180)
            val a =
                sin(dLat / 2) * sin(dLat / 2) +
                    cos(lat1 * (PI / 180)) * cos(lat2 * (PI / 180)) *
                    sin(dLon / 2) * sin(dLon / 2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            return (earthRadius * c).toFloat()
        }

        // Initial great-circle bearing from the first point toward the second, in degrees
        // clockwise from north.
        fun bearingBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
            val lat1R = lat1 * (PI / 180)
            val lat2R = lat2 * (PI / 180)
            val dLonR = (lon2 - lon1) * (PI / 180)
            val y = sin(dLonR) * cos(lat2R)
            val x = cos(lat1R) * sin(lat2R) - sin(lat1R) * cos(lat2R) * cos(dLonR)
            var bearing = atan2(y, x) * 180 / PI
            // atan2 yields -180..180; this maps it into 0 until 360, so -90 (due west) becomes
            // 270.
            bearing = (bearing + 360) % 360
            return bearing.toFloat()
        }

        // kotlin.math.round breaks ties to even: 22.5° gives index 0 (Norte), 67.5° gives 2
        // (Leste); 350° gives 8, wrapped to 0.
        fun cardinalDirection(bearingDeg: Float): String {
            // Floor modulo keeps the index in 0..7 for negative bearings too
            val index = round(bearingDeg / 45f).toInt().mod(8)
            return CARDINAL_PT[index]
        }
    }
}
