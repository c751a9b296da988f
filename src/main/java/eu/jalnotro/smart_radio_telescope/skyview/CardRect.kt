/*
 * Pixel rectangle on the scan card; ScanCard.cellRect fills it with the cell's elMax edge as top.
 */
package eu.jalnotro.smart_radio_telescope.skyview

data class CardRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
