package eu.jalnotro.smart_radio_telescope.system

/**
 * One system snapshot, normalized for charting. Any field missing from that
 * poll is null.
 */
data class SystemSample(
    val tMillis: Long,
    val piTempC: Double?,
    val mcuTempC: Double?,
    val load1: Double?,
    val memUsedPct: Double?,
    val diskUsedPct: Double?,
)
