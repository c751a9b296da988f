package eu.jalnotro.smart_radio_telescope.system

/** A plotted Y range over all drawn (non-gap) values. */
data class ValueRange(val min: Double, val max: Double)
