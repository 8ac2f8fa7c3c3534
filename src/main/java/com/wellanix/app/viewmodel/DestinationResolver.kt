/*
 * Picks the navigation target: the distressed rider, else the targeted rider, else the room's
 * fixed destination.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.RoomInfo

internal fun resolveDestination(
    info: RoomInfo?,
    riders: List<ConvoyRider>,
    targetId: String?,
    distressed: ConvoyRider?
): Pair<Double, Double>? {
    val id = distressed?.id ?: targetId
    // Once an id is chosen, a rider missing from the list gives null, and the room destination is
    // not tried.
    if (id != null) {
        val r = riders.find { it.id == id }
        return r?.let { Pair(it.latitude, it.longitude) }
    }
    val lat = info?.destinationLat
    val lng = info?.destinationLng
    return if (lat != null && lng != null) Pair(lat, lng) else null
}
