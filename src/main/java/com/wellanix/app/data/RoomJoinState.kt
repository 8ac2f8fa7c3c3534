package com.wellanix.app.data

/**
 * Lifecycle of the user's current relationship with a room.
 */
sealed interface RoomJoinState {

    /** User has not yet joined any room. */
    data object NotJoined : RoomJoinState

    /** Join request is in-flight. */
    data object Joining : RoomJoinState

    /** User is a member of [roomCode]. */
    data class Joined(val roomCode: String, val roomName: String?) : RoomJoinState

    /** Join failed with [reason]. */
    data class JoinFailed(val reason: String) : RoomJoinState

    /** Room has been finalized. */
    data object RoomFinalized : RoomJoinState
}
