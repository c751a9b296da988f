/*
 * Pairs a name with a Compose Offset position; equality compares both fields.
 */
package eu.jalnotro.smart_radio_telescope.ui.skyview

import androidx.compose.ui.geometry.Offset

data class SourceMark(
    val name: String,
    val pos: Offset,
)
