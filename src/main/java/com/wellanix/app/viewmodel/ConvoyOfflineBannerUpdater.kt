package com.wellanix.app.viewmodel

/**
 * Shows the offline-map banner when the route region's tiles are not stored yet.
 * Emergency targets are never checked.
 */
internal suspend fun ConvoyViewModel.updateOfflineBanner(target: ConvoyViewModel.RouteRegionTarget?) {
    // Reset first, so a null or emergency target leaves the banner hidden.
    _showOfflineMapBanner.value = false
    if (target == null) return
    if (target.isEmergency) return
    val hasRegion = offlineTileStore.hasRegion(target.key)
    if (!hasRegion) {
        _showOfflineMapBanner.value = true
    }
}
