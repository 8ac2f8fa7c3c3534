package com.wellanix.app.viewmodel

/**
 * Check route region tile cache. check hasRegion(), set _showOfflineMapBanner.
 * Skip the check for emergency targets.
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
