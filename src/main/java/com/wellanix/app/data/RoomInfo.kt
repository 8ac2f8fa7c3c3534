package com.wellanix.app.data

/**
 * Room-level metadata.
 */
data class RoomInfo(
    val roomCode: String,
    val name: String?,
    val leaderUid: String,
    /** uid currently being offered leadership, or null. */
    val pendingLeaderOfferTo: String? = null,
    /** Destination point, if one is set. */
    val destinationLat: Double? = null,
    val destinationLng: Double? = null,
    val destinationLabel: String? = null,
)
