package com.wellanix.app.viewmodel

/**
 * Collect callsign → push to location tracker.
 */
internal suspend fun ConvoyViewModel.collectCallsign(callsign: String?) {
    // Null or blank values are ignored, so the tracker keeps its previous callsign.
    if (!callsign.isNullOrBlank()) {
        locationTracker.updateSelfCallsign(callsign)
    }
}
