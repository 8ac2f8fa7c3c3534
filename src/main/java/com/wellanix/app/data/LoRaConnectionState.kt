package com.wellanix.app.data

/** State of the connection / bridge readiness. */
enum class LoRaConnectionState {
    /** No paired device or the transport is unavailable. */
    UNAVAILABLE,
    /** Compatible device is paired but not currently connected. */
    DISCONNECTED,
    /** Attempting to establish / re-establish the connection. */
    CONNECTING,
    /** Active connection available for sending and receiving. */
    CONNECTED,
}
