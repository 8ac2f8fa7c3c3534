package com.wellanix.app.data

import kotlinx.serialization.Serializable

/**
 * Internal, so AndroidOfflineTileStore can build and read a manifest.
 */
@Serializable
internal data class RegionManifest(
    val id: String,
    val label: String,
    val createdAt: Long,
    val tileFiles: List<String>,
    val bytes: Long,
)
