package eu.jalnotro.smart_radio_telescope.model

/**
 * Tracking engine state as reported in the STATUS `tracking` object.
 */
data class TrackingStatus(
    val active: Boolean = false,
    val name: String? = null,
    val raDeg: Double? = null,
    val decDeg: Double? = null,
    val az: Double? = null,
    val el: Double? = null,
    /** Why tracking last stopped, if known. */
    val stoppedReason: String? = null,
)
