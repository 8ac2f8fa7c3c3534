@file:JvmName("ConvoyViewModelKt")

package com.wellanix.app.viewmodel

import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.LoRaConnectionState
import com.wellanix.app.data.RoomInfo

private const val VOICE_MESSAGE_EXPIRY_MS = 10 * 60 * 1000L // 10 minutes

/**
 * Voice-note payloads smaller than this are treated as unplayable.
 */
private const val MIN_VOICE_MESSAGE_BYTES = 2_000

/**
 * Average size of a single cached map tile, in bytes.
 */
private const val AVG_TILE_BYTES = 22_000L

/**
 * Maximum length of a free-text convoy chat message.
 */
private const val CHAT_MESSAGE_MAX_LENGTH = 80

private const val NORMAL_PUSH_INTERVAL_MS = 10_000L

private const val SOS_MOVING_PUSH_INTERVAL_MS = 1_000L

private const val SOS_MOVING_SPEED_THRESHOLD_KMH = 5.0f

private const val SOS_STATIONARY_PUSH_INTERVAL_MS = 5_000L

/**
 * LoRa is usable only when a device is paired and currently connected.
 */
internal fun ConvoyViewModel.loRaAvailable(
    paired: Boolean,
    state: LoRaConnectionState,
): Boolean = paired && state == LoRaConnectionState.CONNECTED

/**
 * Whether the room has a pending leadership offer addressed to this rider.
 */
internal fun ConvoyViewModel.pendingLeadershipOfferForMe(
    info: RoomInfo?,
    self: ConvoyRider,
): Boolean = info != null && info.pendingLeaderOfferTo == self.id

/**
 * The target the route region is computed for, or null when there is none.
 * A distressed rider wins; else an explicit target id; else the room's
 * shared destination.
 */
internal fun ConvoyViewModel.computeRouteRegionTarget(
    info: RoomInfo?,
    targetId: String?,
    distressed: ConvoyRider?,
): ConvoyViewModel.RouteRegionTarget? = when {
    // Distress is checked first, so it wins even when targetId is set. Only this branch passes
    // true.
    distressed != null ->
        ConvoyViewModel.RouteRegionTarget("distress:${distressed.id}", true)
    // Each key has a prefix, so a target id can never equal a distress or shared key.
    targetId != null -> ConvoyViewModel.RouteRegionTarget("target:$targetId", false)
    // Both coordinates must be present; a destination with only one of them set gives null.
    info?.destinationLat != null && info.destinationLng != null ->
        ConvoyViewModel.RouteRegionTarget(
            "shared:${info.destinationLat},${info.destinationLng}",
            false,
        )
    else -> null
}
