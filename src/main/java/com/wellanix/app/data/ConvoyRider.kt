package com.wellanix.app.data

/**
 * As a data class, equality covers every field, so two snapshots differing only in
 * lastSeenTimestamp or batteryPct compare unequal.
 */
data class ConvoyRider(
    val id: String,
    val callsign: String,
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Float = 0f,
    val bearing: Float = 0f,
    val isSos: Boolean = false,
    val sosReason: String = "",
    val sosTimestamp: Long = 0L,
    val chatMessage: String = "",
    val chatMessageTimestamp: Long = 0L,
    val voiceMessageUrl: String = "",
    val voiceMessageTimestamp: Long = 0L,
    val batteryPct: Int = 100,
    val isSelf: Boolean = false,
    /** Rider's role in the convoy. */
    val role: RiderRole = RiderRole.MEMBER,
    /**
     * Which comms tier last carried this rider's data.
     */
    val signalSource: CommsTier = CommsTier.FIRESTORE,
    /**
     * Timestamp of the last update received from this rider.
     */
    val lastSeenTimestamp: Long = 0L,
)
