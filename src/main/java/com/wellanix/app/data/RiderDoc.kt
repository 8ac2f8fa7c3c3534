package com.wellanix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking any field still decodes; a missing batteryPct
 * reads as 100 percent, not 0.
 */
@Serializable
data class RiderDoc(

    val callsign: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val speedKmh: Float = 0f,
    val bearing: Float = 0f,

    /** Whether the rider has raised an SOS. */
    val isSos: Boolean = false,
    val sosReason: String = "",

    /** Timestamp of when the SOS was raised. */
    val sosTimestamp: Long = 0L,

    /** Latest text chat message and its timestamp. */
    val chatMessage: String = "",
    val chatMessageTimestamp: Long = 0L,

    /** Download URL of the latest voice message and its timestamp. */
    val voiceMessageUrl: String = "",
    val voiceMessageTimestamp: Long = 0L,

    /** Battery level in percent. */
    val batteryPct: Int = 100,

    val updatedAt: Long = 0L,
)
