package com.wellanix.app.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * SOS alert loop. play alert, delay alert pause.
 * Play alert tone, delay 10s, loop while scope active.
 */
internal suspend fun ConvoyViewModel.runSosAlerts(active: Boolean, scope: CoroutineScope) {
    if (!active) return
    while (scope.isActive) {
        // First alert plays at once, then every 10s until the scope is cancelled.
        soundPlayer.playAlert()
        delay(10_000)
    }
}
