package eu.jalnotro.smart_radio_telescope.signal

/** Y-axis range for the chart (volts). */
data class ChartScale(val min: Double, val max: Double)
