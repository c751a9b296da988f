package eu.jalnotro.smart_radio_telescope.signal

import kotlin.math.abs

/**
 * Pure, side-effect-free helpers for the live signal strip chart.
 */
object SignalMath {

    /** Width of the rolling chart window, in milliseconds (60 s). */
    const val WINDOW_MILLIS: Long = 60_000L

    /**
     * Drop samples older than [windowMillis] behind [nowMillis]. Only samples with
     * `tMillis >= nowMillis - windowMillis` are kept. Input order is preserved.
     */
    fun trimWindow(
        samples: List<SignalSample>,
        nowMillis: Long,
        windowMillis: Long = WINDOW_MILLIS,
    ): List<SignalSample> =
        samples.filter { it.tMillis >= nowMillis - windowMillis }

    /**
     * The Y range for a set of voltages, padded by [paddingFrac] of the span above and
     * below so the line never touches the chart edge.
     *
     *  - empty input            -> ChartScale(0.0, 1.0)
     *  - single value / flat    -> ChartScale(v - pad, v + pad) where pad = 0.5 when v == 0.0,
     *                              else |v| * paddingFrac.
     *  - spread series          -> ChartScale(min - pad, max + pad) with pad = span * paddingFrac.
     */
    fun computeScale(volts: List<Double>, paddingFrac: Double = 0.05): ChartScale {
        if (volts.isEmpty()) return ChartScale(0.0, 1.0)
        val min = volts.min()
        val max = volts.max()
        if (min == max) {
            // A flat series has zero span, so the pad comes from the value itself. At 0.0 that pad
            // would also be zero, so a fixed 0.5 is used. For example, all samples at 2.0 V give
            // 1.9..2.1.
            val pad = if (min == 0.0) 0.5 else abs(min) * paddingFrac
            return ChartScale(min - pad, max + pad)
        }
        // For example, 1.0..3.0 V with the default 0.05 gives a pad of 0.1 and a scale of
        // 0.9..3.1.
        val pad = (max - min) * paddingFrac
        return ChartScale(min - pad, max + pad)
    }
}
