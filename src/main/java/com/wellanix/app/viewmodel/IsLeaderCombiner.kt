/*
 * Reports whether the local rider is the room's leader, and gives false when the room info is
 * null.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.RoomInfo

internal fun isLeader(info: RoomInfo?, self: ConvoyRider): Boolean {
    return info != null && info.leaderUid == self.id
}
