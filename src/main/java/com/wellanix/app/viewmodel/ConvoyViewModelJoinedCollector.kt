/*
 * Turns each room join state into a Boolean for the downstream collector.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.RoomJoinState

import kotlinx.coroutines.flow.FlowCollector

class ConvoyViewModelJoinedCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<RoomJoinState> {
    override suspend fun emit(value: RoomJoinState) {
        // Only Joined gives true; every other state gives false.
        downstream.emit(value is RoomJoinState.Joined)
    }
}
