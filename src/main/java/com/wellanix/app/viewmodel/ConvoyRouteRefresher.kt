package com.wellanix.app.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Refresh the route every 30s while a destination is set.
 * Recompute from current position to destination, then delay(30s).
 */
internal suspend fun ConvoyViewModel.refreshRoute(dest: Any?, scope: CoroutineScope) {
    // Clearing the result keeps a stale route from showing after the destination is removed.
    if (dest == null) { _routeResult.value = null; return }
    while (scope.isActive) {
        // Rereads destination on each pass, so later changes are followed without restarting the
        // loop.
        // Resolved from its sources: the derived destination flow may not have caught up yet.
        val d = resolveDestination(roomInfo.value, allRiders.value, personalTargetRiderId.value, distressedCompanion.value)
        if (d != null) {
            val state = locationTracker.currentLocation.value
            // A failed computation is dropped and the last good route stays.
            val route = runCatching {
                routeEngine.computeRoute(state.latitude, state.longitude, d.first, d.second)
            }.getOrNull()
            if (route != null) {
                _routeResult.value = route
            }
        }
        delay(30_000)
    }
}
