/*
 * Azimuth and elevation limits of one grid cell, which ScanCard.cellRect projects into a CardRect.
 */
package eu.jalnotro.smart_radio_telescope.skyview

data class CellBounds(val azMin: Double, val azMax: Double, val elMin: Double, val elMax: Double)
