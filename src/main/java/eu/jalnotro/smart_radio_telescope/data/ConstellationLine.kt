package eu.jalnotro.smart_radio_telescope.data

// A line segment between two stars, identified by their HR numbers.
data class ConstellationLine(val hr1: Int, val hr2: Int)
