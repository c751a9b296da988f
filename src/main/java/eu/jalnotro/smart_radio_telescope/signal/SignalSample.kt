package eu.jalnotro.smart_radio_telescope.signal

/** One ADC reading plotted on the live signal strip chart. */
data class SignalSample(
    /** Timestamp of the sample, in milliseconds. */
    val tMillis: Long,
    /** ADC voltage in volts. */
    val volts: Double,
)
