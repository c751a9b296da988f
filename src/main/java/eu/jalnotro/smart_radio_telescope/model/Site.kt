package eu.jalnotro.smart_radio_telescope.model

/**
 * Observation site: latitude/longitude in decimal degrees and the source
 * the position came from.
 */
data class Site(
    val lat: Double,
    val lon: Double,
    val source: String,
)
