package com.wellanix.app.viewmodel

import com.wellanix.app.data.ConvoyRider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Repeats the alert every 10 s while the scope is active, as long as a rider is given. */
internal suspend fun alertLoop(
    scope: CoroutineScope,
    viewModel: ConvoyViewModel,
    rider: ConvoyRider?
) {
    // A null rider returns before any alert; otherwise one plays at once, then every 10 s.
    rider ?: return
    while (scope.isActive) {
        viewModel.soundPlayer.playAlert()
        delay(10_000)
    }
}
