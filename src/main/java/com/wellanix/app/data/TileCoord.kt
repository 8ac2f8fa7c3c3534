/*
 * Immutable value holding three integer coordinates and a URL, compared by content.
 */
package com.wellanix.app.data

data class TileCoord(
    val z: Int,
    val x: Int,
    val y: Int,
    val url: String,
)
