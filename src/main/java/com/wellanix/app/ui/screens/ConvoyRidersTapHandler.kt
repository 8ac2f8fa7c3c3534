/*
 * Selects the convoy rider nearest to a tap on the map. On each tap, every rider's coordinates are
 * projected to screen pixels using the same center, zoom and canvas size. The rider with the
 * smallest pixel distance is picked, and onSelectRider runs only if that distance is under 60 px.
 * A tap far from every rider, or an empty rider list, selects nothing. The riders, center and zoom
 * are fixed when the handler is constructed.
 */
package com.wellanix.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.TileMath

/**
 * Tap em um rider -> seleciona o mais próximo. Precisão de 60px em pixels (não metros!).
 */
internal class ConvoyRidersTapHandler(
    private val riders: List<ConvoyRider>,
    private val centerLat: Double,
    private val centerLng: Double,
    private val intZoom: Int,
    private val onSelectRider: (ConvoyRider) -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { tapOffset ->
                val hit = riders.minByOrNull { rider ->
                    val pos = TileMath.latLngToScreen(
                        rider.latitude, rider.longitude,
                        centerLat, centerLng, intZoom,
                        size.width.toFloat(), size.height.toFloat()
                    )
                    (pos - tapOffset).getDistance()
                }
                if (hit != null) {
                    // The winner's screen position is computed again here because minByOrNull
                    // returns only the rider, not its distance.
                    val pos = TileMath.latLngToScreen(
                        hit.latitude, hit.longitude,
                        centerLat, centerLng, intZoom,
                        size.width.toFloat(), size.height.toFloat()
                    )
                    // Because the test is strict, a rider at (100,100) is selected by a tap at
                    // (130,140), which is 50 px away. A tap at (160,100) is exactly 60 px away and
                    // selects nothing.
                    if ((pos - tapOffset).getDistance() < 60f) {
                        onSelectRider(hit)
                    }
                }
            }
        )
    }
}
