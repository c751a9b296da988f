/*
 * Pairs a sample timestamp in milliseconds with one plotted metric value.
 */
package eu.jalnotro.smart_radio_telescope.system

/**
 * SystemHistory.series yields null in place of a point where the metric is absent.
 */
data class ChartPoint(val tMillis: Long, val value: Double)
