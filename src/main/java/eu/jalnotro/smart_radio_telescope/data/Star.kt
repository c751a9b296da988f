package eu.jalnotro.smart_radio_telescope.data

/**
 * ConstellationLine endpoints refer to stars by this hr value. name may be null.
 */
data class Star(
    val hr: Int,       // Harvard Revised / star ID key
    val ra_deg: Double,
    val dec_deg: Double,
    val mag: Double,
    val name: String?
)
