package eu.jalnotro.smart_radio_telescope.skyview

/** The parameters of a scan request. */
data class ScanParams(
    val sweep: String,          // "AZ" | "EL"
    val pattern: String,
    val s0: Double, val s1: Double,   // fast-axis span
    val t0: Double, val t1: Double,   // other-axis span
    val speed: Double,          // fast-axis speed
    val rows: Int,              // grid rows
)
