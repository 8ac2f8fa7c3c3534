/*
 * Repeatedly pushes the current location state to Firestore while the tier is FIRESTORE and the
 * scope is active, spacing pushes by an interval chosen from SOS state and speed.
 */
package com.wellanix.app.viewmodel

import com.wellanix.app.data.CommsTier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ConvoyViewModel.pushTelemetry(tier: CommsTier, scope: CoroutineScope) {
    if (tier != CommsTier.FIRESTORE) return
    while (scope.isActive) {
        val state = locationTracker.currentLocation.value

        firestoreSync.pushSelfTelemetry(state)

        // Re-chosen each pass, so toggling SOS only takes effect once the current delay ends.
        val interval = when {
            !_isSosActive.value -> NORMAL_PUSH_INTERVAL_MS // No SOS
            state.speedKmh > SOS_MOVING_SPEED_THRESHOLD_KMH -> SOS_MOVING_PUSH_INTERVAL_MS // Moving
            else -> SOS_STATIONARY_PUSH_INTERVAL_MS // Stationary
        }
        delay(interval)
    }
}
