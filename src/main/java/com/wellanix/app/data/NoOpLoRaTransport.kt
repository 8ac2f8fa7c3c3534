/*
 * Implements LoRaTransport without any radio. The connection state stays UNAVAILABLE and the
 * device stays unpaired. No riders ever arrive. connect, disconnect and sendTelemetry return at
 * once and do nothing.
 */
package com.wellanix.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow

class NoOpLoRaTransport : LoRaTransport {
    /**
     * Read-only view of a flow that nothing updates, so collectors see a single value.
     */
    override val connectionState: StateFlow<LoRaConnectionState> =
        MutableStateFlow(LoRaConnectionState.UNAVAILABLE).asStateFlow()
    override val isHardwarePaired: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
    override val incomingRiders: Flow<ConvoyRider> = emptyFlow<ConvoyRider>()

    override suspend fun connect(pairedDeviceAddress: String) = Unit
    override suspend fun disconnect() = Unit
    override suspend fun sendTelemetry(rider: ConvoyRider) = Unit
}
