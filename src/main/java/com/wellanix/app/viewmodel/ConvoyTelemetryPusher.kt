package com.wellanix.app.viewmodel

import com.wellanix.app.data.CommsTier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ConvoyViewModel.pushTelemetry(tier: CommsTier, scope: CoroutineScope) {
    // Pushes telemetry only on the FIRESTORE tier; any other tier returns at once.
    if (tier != CommsTier.FIRESTORE) return
    while (scope.isActive) {
        val state         = locationTracker.currentLocation.value
        
        firestoreSync.pushSelfTelemetry(state)

        // Speed only matters during SOS. Without SOS the interval is always 10s; with SOS it is 1s
        // above 5 km/h, else 5s.
        val interval = when {
            !_isSosActive.value                -> 10_000L  // No SOS
            state.speedKmh > 5.0f              -> 1_000L   // Moving
            else                               -> 5_000L   // Stationary
        }
        delay(interval)
    }
}
