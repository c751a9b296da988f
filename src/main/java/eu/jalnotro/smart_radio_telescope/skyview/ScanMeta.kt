/*
 * Scan pattern, sweep speed and start time; ScanCard.summary prints the pattern lowercased and the
 * speed in °/s.
 */
package eu.jalnotro.smart_radio_telescope.skyview

data class ScanMeta(val pattern: String, val speedDps: Double, val startedAtMillis: Long)
