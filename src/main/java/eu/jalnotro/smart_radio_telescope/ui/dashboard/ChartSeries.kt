/*
 * Pairs chart points, with null marking a gap, with one drawing colour.
 */
package eu.jalnotro.smart_radio_telescope.ui.dashboard

import androidx.compose.ui.graphics.Color
import eu.jalnotro.smart_radio_telescope.system.ChartPoint

data class ChartSeries(
    val points: List<ChartPoint?>,
    val color: Color,
)
