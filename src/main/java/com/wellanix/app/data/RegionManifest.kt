package com.wellanix.app.data

import kotlinx.serialization.Serializable

/**
 * Private, so only this file can build or read a manifest.
 */
@Serializable
private data class RegionManifest(
    val id: String,
    val label: String,
    val createdAt: Long,
    val tileFiles: List<String>,
    val bytes: Long,
)
