package eu.jalnotro.smart_radio_telescope.skyview

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The one scan-speed authority: every speed value is clamped and snapped here to the sweep
 * axis's legal window.
 */
object ScanSpeed {
    private const val MIN_SPEED_SPS = 80f
    private const val MAX_SPEED_SPS = 1600f
    const val DEFAULT = 2.0f

    private const val AZ_STEPS_PER_DEG = 44.444443f
    private const val EL_STEPS_PER_DEG = 69.87952f

    fun stepsPerDeg(axis: SweepAxis): Float =
        if (axis == SweepAxis.AZ) AZ_STEPS_PER_DEG else EL_STEPS_PER_DEG

    /** The speed window for [axis], in °/s:
     *  its shared floor over THAT axis's ceiling (80 and 1600 sps over the steps/°). */
    fun window(axis: SweepAxis): ClosedFloatingPointRange<Float> =
        (MIN_SPEED_SPS / stepsPerDeg(axis))..(MAX_SPEED_SPS / stepsPerDeg(axis))

    /** Clamp + snap one speed to [axis]'s legal window. */
    fun clamp(speed: Float, axis: SweepAxis): Float = snap(speed, axis)

    /** Snap to the 0.1 grid; the window's bounds are rounded inward, so the snapped value
     *  never leaves the window. */
    fun snap(speed: Float, axis: SweepAxis): Float {
        val w = window(axis)
        // The epsilon keeps float noise from moving a bound past a grid step: AZ 80/44.444443
        // gives 1.8, not 1.9; EL gives 1.2–22.8.
        val lo = ceil(w.start * 10f - 1e-3f) / 10f
        val hi = floor(w.endInclusive * 10f + 1e-3f) / 10f
        // Halves round up: 2.05 gives 2.1, and EL 0.5 gives 1.2. A NaN speed makes roundToInt
        // throw.
        return ((speed * 10f).roundToInt() / 10f)
            .coerceIn(lo, hi)
    }
}
