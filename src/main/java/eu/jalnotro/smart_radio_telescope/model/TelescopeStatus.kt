package eu.jalnotro.smart_radio_telescope.model

/**
 * Every field defaults, so TelescopeStatus() gives an idle, unhomed, fault-free zero state.
 */
data class TelescopeStatus(
    val az: Double = 0.0,
    val el: Double = 0.0,
    val pol: Double = 0.0,
    val moving: Boolean = false,
    val homed: Boolean = false,
    val fault: Boolean = false,
    val tempC: Double = 0.0,
    val adcV: Double = 0.0
)
