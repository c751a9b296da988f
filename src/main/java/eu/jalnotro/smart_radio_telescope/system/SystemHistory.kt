package eu.jalnotro.smart_radio_telescope.system

/**
 * The pure windowing/scaling logic behind the charts.
 */
object SystemHistory {

    /** Ten minutes of history. */
    const val WINDOW_MILLIS: Long = 600_000L

    /** Drop samples older than [windowMillis] relative to [nowMillis]. */
    fun trimWindow(
        samples: List<SystemSample>,
        nowMillis: Long,
        windowMillis: Long = WINDOW_MILLIS,
    ): List<SystemSample> = samples.filter { it.tMillis >= nowMillis - windowMillis }

    /**
     * Project samples onto one metric. Samples where the metric is absent
     * become null entries, so the chart can draw a gap there.
     */
    fun series(
        samples: List<SystemSample>,
        pick: (SystemSample) -> Double?,
    ): List<ChartPoint?> = samples.map { s -> pick(s)?.let { ChartPoint(s.tMillis, it) } }

    /**
     * The Y range a chart plots, in Y units — the padded min/max across all
     * drawn series. A constant series still gets a non-zero range centred on
     * its value; with no values at all the range is `[0, 1]`.
     */
    fun rangeOver(seriesList: List<List<ChartPoint?>>, paddingFrac: Double = 0.05): ValueRange {
        // Gap entries are dropped here, so they neither widen nor narrow the range.
        val values = seriesList.flatten().filterNotNull().map { it.value }
        if (values.isEmpty()) return ValueRange(0.0, 1.0)
        val min = values.min()
        val max = values.max()
        if (min == max) {
            // Flat series: centre it with a proportionate pad, floored at
            // `FLAT_PAD_ABS` so a value of 0 still gets a sensible range
            // instead of a zero-width 0..0 band.
            val pad = (kotlin.math.abs(min) * FLAT_PAD_FRAC).takeIf { it > 0 } ?: FLAT_PAD_ABS
            // A constant 20.0 gives pad 1.0, plotting 19.0..21.0, and a constant -20.0 plots
            // -21.0..-19.0 because of abs. A constant 0 plots -0.5..0.5.
            return ValueRange(min - pad, max + pad)
        }
        // Values spanning 10..30 with the default 0.05 get a pad of 1.0, plotting 9.0..31.0.
        val pad = (max - min) * paddingFrac
        return ValueRange(min - pad, max + pad)
    }

    /**
     * These apply only when every drawn value is equal. Otherwise paddingFrac sets the pad.
     */
    const val FLAT_PAD_FRAC: Double = 0.05
    const val FLAT_PAD_ABS: Double = 0.5
}
