/*
 * Holds one decoded result's lat and lon, kept as text.
 */
package com.wellanix.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class NominatimResult(val lat: String, val lon: String)
