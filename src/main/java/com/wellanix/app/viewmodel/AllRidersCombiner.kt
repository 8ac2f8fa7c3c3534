/*
 * Merges the local rider and the remote riders into one list, with the local rider first.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.RiderRole
import com.wellanix.app.data.RoomInfo

internal fun combineRiders(
    self: ConvoyRider,
    remote: Map<String, ConvoyRider>,
    info: RoomInfo?
): List<ConvoyRider> {
    // Any role already on self is overwritten, and a null info always gives MEMBER.
    val selfUpdated = self.copy(
        isSelf = true,
        role = if (info != null && info.leaderUid == self.id) RiderRole.LEADER else RiderRole.MEMBER
    )
    // Remote entries carrying the local id are dropped, so self appears only once.
    val remoteUpdated = remote.values
        .filter { it.id != self.id }
        .map { it.copy(isSelf = false) }
    return listOf(selfUpdated) + remoteUpdated
}
