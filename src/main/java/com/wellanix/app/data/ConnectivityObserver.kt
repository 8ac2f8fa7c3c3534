package com.wellanix.app.data

import kotlinx.coroutines.flow.StateFlow

/**
 * Observes device network connectivity and reports whether the
 * device has validated internet access.
 */
interface ConnectivityObserver {

    /**
     * The device currently has a validated internet path.
     */
    val hasValidatedInternet: StateFlow<Boolean>

    /** Begin observing. */
    fun start()

    /** Stop observing. */
    fun stop()
}
