package com.wellanix.app.data

/** Tile source configuration for the Google roads provider. */
object GoogleTileConfig {

    const val PROVIDER_NAME = "google_roads_unofficial"

    /**
     * Builds the standard XYZ URL. `lyrs=m` is the Google Maps roads style,
     * `hl=pt-BR` forces Portuguese labels.
     */
    fun tileUrl(zoom: Int, x: Int, y: Int): String {
        // x and y are XYZ tile indices at zoom z; every request goes to the mt0 host (or its stand-in).
        return "${serviceBaseUrl("https://mt0.google.com")}/vt/lyrs=m&hl=pt-BR&x=$x&y=$y&z=$zoom&s=Ga"
    }
}
