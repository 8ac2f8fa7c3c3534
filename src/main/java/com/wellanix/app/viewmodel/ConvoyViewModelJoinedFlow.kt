/*
 * Wraps a join-state flow as a Boolean joined flow.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.RoomJoinState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConvoyViewModelJoinedFlow(private val upstream: Flow<RoomJoinState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a fresh upstream collection through a new converting collector.
        upstream.collect(ConvoyViewModelJoinedCollector(collector))
    }
}
