/*
 * Describes one stored region by its tile count, byte size and creation time.
 */
package com.wellanix.app.data

data class OfflineRegion(
    val id: String,
    val label: String,
    val tileCount: Int,
    val bytes: Long,
    val createdAt: Long,
)
