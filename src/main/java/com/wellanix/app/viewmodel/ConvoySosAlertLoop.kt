package com.wellanix.app.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Plays the alert tone every 10s, the first at once, while the local SOS is on and the scope is
 * active.
 */
internal suspend fun ConvoyViewModel.runSosAlerts(active: Boolean, scope: CoroutineScope) {
    if (!active) return
    while (scope.isActive) {
        // First alert plays at once, then every 10s until the scope is cancelled.
        soundPlayer.playAlert()
        delay(10_000)
    }
}
