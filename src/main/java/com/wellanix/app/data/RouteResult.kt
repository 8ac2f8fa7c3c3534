/*
 * Route result: coordinate pairs, distance in metres and duration in seconds.
 */
package com.wellanix.app.data

data class RouteResult(
    val points: List<Pair<Double, Double>>,
    val distanceMeters: Double,
    val durationSeconds: Double,
)
