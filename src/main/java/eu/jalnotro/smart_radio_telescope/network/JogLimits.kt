/*
 * Whether the azimuth and elevation axes each report being at a limit.
 */
package eu.jalnotro.smart_radio_telescope.network

data class JogLimits(val az: Boolean, val el: Boolean)
