package eu.jalnotro.smart_radio_telescope.model

/**
 * Every field defaults, so TelescopeStatus() gives an idle, unhomed, fault-free zero state.
 * A null field is one the controller did not report.
 */
data class TelescopeStatus(
    val az: Double? = 0.0,
    val el: Double? = 0.0,
    val pol: Double? = 0.0,
    val moving: Boolean? = false,
    val homed: Boolean? = false,
    val fault: Boolean = false,
    val tempC: Double? = 0.0,
    val adcV: Double = 0.0,
    val homedAz: Boolean? = null,
    val homedEl: Boolean? = null,
    val homedPol: Boolean? = null,
    val switchAz: Boolean? = null,
    val switchEl: Boolean? = null,
    val switchPol: Boolean? = null,
    val signalPct: Double? = null,
    val signalAz: Double? = null,
    val signalEl: Double? = null,
    val signalSeq: Long? = null,
    val signalSamples: List<SignalSample>? = null,
    val fwVersion: String? = null,
    val fwUptimeS: Double? = null,
    val adcRateHz: Int? = null,
    val lastEvent: String? = null,
    val eventSeq: Long? = null,
    val tracking: TrackingStatus? = null,
    val site: Site? = null,
)
