/*
 * Holds one convoy room document, with a default for every field so that a stored document missing
 * fields still decodes; the sync class writes it on creation and reads it into RoomInfo.
 */
package com.wellanix.app.data

import kotlinx.serialization.Serializable

/**
 * createRoom passes the creator uid by position, so createdByAuthUid must stay the first
 * constructor parameter.
 */
@Serializable
data class ConvoyRoomDoc(
    val createdByAuthUid: String = "",
    val createdAt: Long = 0,
    val name: String? = null,
    val leaderUid: String = "",
    /** Rider uid the leader offered the lead to. */
    val pendingLeaderOfferTo: String? = null,
    val destinationLat: Double? = null,
    val destinationLng: Double? = null,
    val destinationLabel: String? = null,
)
