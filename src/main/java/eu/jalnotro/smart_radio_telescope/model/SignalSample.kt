package eu.jalnotro.smart_radio_telescope.model

/** Live signal sample. */
data class SignalSample(
    val seq: Long,
    /** Signal in percent. */
    val pct: Double,
    /** Pointer angles, null when not available. */
    val az: Double?,
    val el: Double?,
    /** Sample duration in milliseconds. */
    val dtMs: Int,
)
