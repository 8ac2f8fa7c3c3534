/*
 * Wraps a rider-list flow as a flow of the current SOS rider, or null.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.ConvoyRider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConvoyViewModelSosRiderFlow(private val upstream: Flow<List<ConvoyRider>>) : Flow<ConvoyRider?> {
    override suspend fun collect(collector: FlowCollector<ConvoyRider?>) {
        // Each upstream list yields one emission, repeated values included.
        upstream.collect(ConvoyViewModelSosRiderCollector(collector))
    }
}
