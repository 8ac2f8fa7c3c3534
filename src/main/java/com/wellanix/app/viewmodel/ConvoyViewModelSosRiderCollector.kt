/*
 * Reduces each rider list to one SOS rider for the downstream collector.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.ConvoyRider

import kotlinx.coroutines.flow.FlowCollector

class ConvoyViewModelSosRiderCollector(private val downstream: FlowCollector<ConvoyRider?>) : FlowCollector<List<ConvoyRider>> {
    override suspend fun emit(value: List<ConvoyRider>) {
        // Skips self; the first match in list order wins; no match or an empty list gives null.
        val rider = value.firstOrNull { !it.isSelf && it.isSos }
        downstream.emit(rider)
    }
}
