/*
 * Fetches a driving route from the OSRM service and turns the first route's GeoJSON geometry into
 * lat/lng pairs; a failed request, an unparsable body, no route or an empty path gives null.
 */
package com.wellanix.app.data

import kotlinx.serialization.decodeFromString

/** The route engine the app uses. */
fun createRouteEngine(): RouteEngine = OsrmRouteEngine()

class OsrmRouteEngine : RouteEngine {
    override suspend fun computeRoute(
        fromLat: Double,
        fromLng: Double,
        toLat: Double,
        toLng: Double,
    ): RouteResult? {
        // The URL puts longitude before latitude for each point, as the service expects.
        val url =
            "${serviceBaseUrl("https://router.project-osrm.org")}/route/v1/driving/" +
                "$fromLng,$fromLat;$toLng,$toLat?overview=full&geometries=geojson"
        val body = httpGetText(url) ?: return null
        // Decoding errors become null rather than an exception.
        val parsed = runCatching { osrmJson.decodeFromString<OsrmResponse>(body) }.getOrNull() ?: return null
        val route = parsed.routes.firstOrNull() ?: return null
        val path =
            route.geometry.coordinates.mapNotNull { coord ->
                if (coord.size < 2) {
                    // Coordinates with fewer than two values are dropped.
                    null
                } else {
                    // GeoJSON order is [lng, lat]
                    coord[1] to coord[0]
                }
            }
        if (path.isEmpty()) return null
        return RouteResult(
            points = path,
            distanceMeters = route.distance,
            durationSeconds = route.duration,
        )
    }
}
