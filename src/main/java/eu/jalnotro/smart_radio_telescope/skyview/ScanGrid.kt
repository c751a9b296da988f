package eu.jalnotro.smart_radio_telescope.skyview

import eu.jalnotro.smart_radio_telescope.signal.ChartScale
import eu.jalnotro.smart_radio_telescope.signal.SignalMath
import kotlin.math.roundToInt

/**
 * Accumulates signal volts binned by the mount's reported position into a grid laid over the
 * scan region, and derives coverage and color. Color uses SignalMath.computeScale over the
 * cell means, or a scale passed in by the caller.
 *
 * [rows] is given by the caller; the column count is the rounded span of the [sweep] axis,
 * clamped to 8..48. The sweep axis spreads over columns and the other axis over rows, with
 * index 0 at the minimum of each axis.
 */
class ScanGrid(
    val region: ScanRegion,
    val sweep: SweepAxis,
    val rows: Int,
) {
    /**
     * There is about one column per unit of sweep span. A span of 20.4 gives 20 columns, 3 is
     * raised to 8, and 100 is capped at 48.
     */
    val cols: Int = (if (sweep == SweepAxis.AZ) region.azSpan else region.elSpan)
        .roundToInt()
        .coerceIn(8, 48)

    /**
     * The grid is stored flat and row-major at r * cols + c. sum and cnt share that index, so a
     * cell's mean is sum/cnt.
     */
    private val sum = DoubleArray(rows * cols)
    private val cnt = IntArray(rows * cols)

    /** Bin a live sample. Returns true if kept, false if outside the region. */
    fun addSample(az: Double, el: Double, adc: Double): Boolean {
        // Bounds are inclusive, so samples lying exactly on an edge are kept.
        if (az < region.azMin || az > region.azMax || el < region.elMin || el > region.elMax) {
            return false
        }
        val ci: Int
        val ri: Int
        if (sweep == SweepAxis.AZ) {
            ci = binIndex(az, region.azMin, region.azSpan, cols)
            ri = binIndex(el, region.elMin, region.elSpan, rows)
        } else {
            ci = binIndex(el, region.elMin, region.elSpan, cols)
            ri = binIndex(az, region.azMin, region.azSpan, rows)
        }
        val idx = ri * cols + ci
        sum[idx] += adc
        cnt[idx]++
        return true
    }

    fun meanAt(r: Int, c: Int): Double? {
        val idx = r * cols + c
        // Null means the cell has no samples yet.
        return if (cnt[idx] > 0) sum[idx] / cnt[idx] else null
    }

    /** Peak mean voltage across measured cells. */
    fun peak(): Double? = allMeans().maxOrNull()

    /** The color scale (min/max voltage range) for the current data. */
    fun scale(): ChartScale = SignalMath.computeScale(allMeans())

    /** 0..1 hue fraction for one cell against a caller-provided scale, or null if not yet
     *  measured. Lets every cell drawn in one frame share one scale. */
    fun colorFractionWith(scale: ChartScale, r: Int, c: Int): Double? {
        val m = meanAt(r, c) ?: return null
        // A zero-width scale would divide by zero, so every measured cell gets the low end
        // instead.
        if (scale.max <= scale.min) return 0.0
        // Means outside a caller-provided scale are clamped to its ends.
        return ((m - scale.min) / (scale.max - scale.min)).coerceIn(0.0, 1.0)
    }

    /** Convenience wrapper recomputing the scale (`scale()`) once per call. Prefer
     *  [colorFractionWith] when rendering many cells in a single frame. */
    fun colorFraction(r: Int, c: Int): Double? = colorFractionWith(scale(), r, c)

    private fun allMeans(): List<Double> {
        val out = mutableListOf<Double>()
        for (i in cnt.indices) if (cnt[i] > 0) out.add(sum[i] / cnt[i])
        return out
    }

    private fun binIndex(v: Double, min: Double, span: Double, bins: Int): Int {
        if (span <= 0.0) return 0
        // A value at the maximum gives raw == bins and is clamped into the last bin. A zero span
        // puts everything in bin 0.
        val raw = ((v - min) / span * bins).toInt()
        return raw.coerceIn(0, bins - 1)
    }

    fun hasData(): Boolean = cnt.any { it > 0 }

    /** How many samples were binned into the grid. */
    fun sampleCount(): Int = cnt.sum()

    /** The az/el limits of cell ([r], [c]); the sweep axis runs along the columns. */
    fun cellBounds(r: Int, c: Int): CellBounds {
        val (azI, elI, azN, elN) = if (sweep == SweepAxis.AZ) listOf(c, r, cols, rows) else listOf(r, c, rows, cols)
        return CellBounds(
            region.azMin + region.azSpan * azI / azN, region.azMin + region.azSpan * (azI + 1) / azN,
            region.elMin + region.elSpan * elI / elN, region.elMin + region.elSpan * (elI + 1) / elN,
        )
    }
}
