package eu.jalnotro.smart_radio_telescope.skyview

import java.util.Locale

/**
 * The "think twice" layer for a drawn region. These conditions are not errors, but
 * each is the signature of a scan the operator probably did not mean to run.
 * Pure logic, no Android.
 */
object ScanWarnings {

    /**
     * Length of the acceleration ramp in motor steps. It is turned into degrees per axis below,
     * because each axis has its own steps per degree.
     */
    private const val ACCEL_STEPS = 200.0

    /** Travel limits of the mount, in degrees. */
    private const val EL_MIN_DEG = 7.0
    /**
     * Azimuth travel runs from 0 up to this limit, which is more than a full turn. The run-up
     * check tests both ends of that range.
     */
    private const val AZ_TRAVEL_MAX_DEG = 371.25
    private const val EL_TRAVEL_MAX_DEG = 90.0

    /**
     * Human-readable warnings for [region] driven along [sweep] at [speed]. An empty
     * list means the scan looks sane. A region with no area produces no warnings.
     */
    fun forRegion(region: ScanRegion, sweep: SweepAxis, speed: Double): List<String> {
        // Returns before any check, so a region with no area gets no warnings even if it sits
        // below the endstop.
        if (!region.hasArea) return emptyList()
        val warnings = mutableListOf<String>()

        // 1. Low-elevation endstop: the drag would ask for an elevation the mount
        //    cannot reach.
        if (region.elMin < EL_MIN_DEG) {
            warnings += "Elevation reaches ${region.elMin.format1()}°, below the 7° " +
                "endstop — the mount cannot look that low."
        }

        // 2. Speed outside the chosen axis's drive range.
        val window = ScanSpeed.window(sweep)
        // Both bounds are inclusive, so a speed exactly on a bound raises no warning.
        if (speed < window.start || speed > window.endInclusive) {
            warnings += "Speed ${trim(speed)} °/s is outside the $sweep drive range " +
                "(${window.start.toDouble().format1()}–${window.endInclusive.toDouble().format1()} °/s)."
        }

        // 3. No run-up room at the ends of the sweep axis: the acceleration ramp
        //    (ACCEL_STEPS, converted to degrees for this axis) must fit between the
        //    region edge and the travel limit on both sides.
        val needDeg = ACCEL_STEPS / ScanSpeed.stepsPerDeg(sweep)
        // For example, with 100 steps per degree needDeg is 2°, so azMin must be at least 2°. On
        // elevation the lower bound is the 7° endstop, not 0°.
        val enoughRoom = if (sweep == SweepAxis.AZ) {
            region.azMin - needDeg >= 0.0 && region.azMax + needDeg <= AZ_TRAVEL_MAX_DEG
        } else {
            region.elMin - needDeg >= EL_MIN_DEG && region.elMax + needDeg <= EL_TRAVEL_MAX_DEG
        }
        if (!enoughRoom) {
            warnings += "The $sweep sweep needs ${needDeg.format1()}° of run-up room at each " +
                "end — move the region away from the travel limits."
        }

        // 4. A very wide azimuth span usually means the drag crossed north.
        if (region.azSpan > 180.0) {
            // Locale.ROOT keeps the output in plain ASCII digits whatever the device locale is.
            warnings += "Azimuth span is ${"%.0f".format(Locale.ROOT, region.azSpan)}° — did the " +
                "drag cross north? Draw it on one side instead."
        }

        return warnings
    }

    /**
     * Locale.ROOT always gives '.' as the decimal mark, so 7.25 reads "7.3" (or "7.2") and never
     * "7,3".
     */
    private fun Double.format1(): String = "%.1f".format(Locale.ROOT, this)

    /** "25" stays "25"; a non-integral value is shown as is. */
    private fun trim(v: Double): String = if (v == kotlin.math.floor(v)) v.toLong().toString() else v.toString()
}
