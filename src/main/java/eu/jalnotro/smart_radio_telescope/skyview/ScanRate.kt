package eu.jalnotro.smart_radio_telescope.skyview

import kotlin.math.ceil

// Sweep-speed <-> ADC-rate coupling: the ADC rate a sweep needs so that its
// samples are at least as dense as the scan rows.
object ScanRate {
  const val MIN_HZ = 5; const val MAX_HZ = 250

  /**
   * restore is the rate to put back after the scan; it is null when nothing was changed.
   */
  data class Plan(val set: Int?, val restore: Int?)  // set = new rate to apply (null = no change)

  /** Minimum ADC rate (Hz) for a sweep at [speed] deg/s over [rows] rows,
   *  clamped to [MIN_HZ]..[MAX_HZ]; [MIN_HZ] when the span or [rows] is empty. */
  fun needed(region: ScanRegion, sweep: SweepAxis, speed: Double, rows: Int): Int {
    /**
     * An AZ sweep stacks its rows across the elevation span, and an EL sweep across the azimuth
     * span.
     */
    val along = if (sweep == SweepAxis.AZ) region.elSpan else region.azSpan
    /**
     * Example: speed 2, 20 rows over a 10-degree span gives 4, raised to MIN_HZ 5. The 1e-9 stops
     * rounding error from lifting an exact 4 to 5.
     */
    val n = if (along <= 0.0 || rows <= 0) MIN_HZ
            else ceil(speed * rows / along - 1e-9).toInt()
    return n.coerceIn(MIN_HZ, MAX_HZ)
  }

  /** The rate set/restore decision. A scan must run at at least [neededHz], so:
   *   - [currentHz] already meets it -> no change needed (none & restore).
   *   - it is below (incl. [currentHz] not yet read, null) -> raise to
   *     [neededHz], remembering the prior rate (defaulting to [fallbackHz])
   *     so it can be restored after the scan. */
  fun plan(neededHz: Int, currentHz: Int?, fallbackHz: Int): Plan =
    if (currentHz != null && currentHz >= neededHz) Plan(set = null, restore = null)
    else Plan(set = neededHz, restore = currentHz ?: fallbackHz)
}
