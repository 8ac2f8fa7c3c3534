package com.wellanix.app.viewmodel

import com.wellanix.app.data.RoomJoinState

/**
 * Auto-join room if a join code is set and not already joined.
 */
internal suspend fun ConvoyViewModel.collectJoinCode(code: String?) {
    // Any state other than NotJoined skips the join, so repeated codes never trigger a second
    // join.
    if (code.isNullOrBlank() || roomJoinState.value !is RoomJoinState.NotJoined) return
    firestoreSync.joinRoom(code, locationTracker.currentLocation.value.callsign)
}
