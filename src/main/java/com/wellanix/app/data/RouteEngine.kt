/*
 * Suspending route lookup between two latitude/longitude points; null means no route.
 */
package com.wellanix.app.data

interface RouteEngine {
    suspend fun computeRoute(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): RouteResult?
}
