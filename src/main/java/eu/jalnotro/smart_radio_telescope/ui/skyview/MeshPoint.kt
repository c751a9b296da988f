/*
 * Holds a canvas offset plus a flag saying whether that point is above the horizon.
 */
package eu.jalnotro.smart_radio_telescope.ui.skyview

import androidx.compose.ui.geometry.Offset

data class MeshPoint(val pos: Offset, val aboveHorizon: Boolean)
