package com.wellanix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** OSRM answers carry many more fields than these; unknown keys are ignored. */
internal val osrmJson = Json { ignoreUnknownKeys = true }

/** The part of an OSRM `/route` answer that OsrmRouteEngine reads. */
@Serializable
internal data class OsrmResponse(val routes: List<OsrmRoute> = emptyList())

/** One route: GeoJSON geometry ([lng, lat] pairs), metres and seconds. */
@Serializable
internal data class OsrmRoute(val geometry: OsrmGeometry, val distance: Double, val duration: Double)

@Serializable
internal data class OsrmGeometry(val coordinates: List<List<Double>>)
