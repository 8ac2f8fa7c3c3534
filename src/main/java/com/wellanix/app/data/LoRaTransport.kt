package com.wellanix.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for transports that exchange rider telemetry with an external
 * LoRa device.
 */
interface LoRaTransport {

    /** Connection health, observable so the UI can display status. */
    val connectionState: StateFlow<LoRaConnectionState>

    /** Whether a compatible paired device is known, regardless of connection state. */
    val isHardwarePaired: StateFlow<Boolean>

    /** Emits decoded telemetry packets received over the transport. */
    val incomingRiders: Flow<ConvoyRider>

    /** Try to connect to [pairedDeviceAddress]. */
    suspend fun connect(pairedDeviceAddress: String)

    /** Tear down the current connection. */
    suspend fun disconnect()

    /** Send the current local rider snapshot over the transport. */
    suspend fun sendTelemetry(rider: ConvoyRider)
}
