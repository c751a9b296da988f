/*
 * Plots several coloured series on one shared time and value scale so that they can be compared
 * directly. SystemHistory.rangeOver takes the points of every series to supply the value range,
 * and the time bounds come from the earliest and latest non-null point across all series. Each
 * series is then split at its null points into runs, and each run is drawn as a polyline, or as a
 * dot if it holds one point.
 */
package eu.jalnotro.smart_radio_telescope.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import eu.jalnotro.smart_radio_telescope.system.ChartPoint
import eu.jalnotro.smart_radio_telescope.system.SystemHistory

@Composable
fun SystemChart(series: List<ChartSeries>, modifier: Modifier = Modifier) {
    val range = SystemHistory.rangeOver(series.map { it.points })
    Canvas(modifier) {
        val allPoints = series.flatMap { it.points }.filterNotNull()
        if (allPoints.isEmpty()) return@Canvas
        val start = allPoints.minOf { it.tMillis }
        // The 1 ms floor stops a zero division when every point shares one timestamp.
        val duration = (allPoints.maxOf { it.tMillis } - start).coerceAtLeast(1L).toDouble()
        val scale = (range.max - range.min).coerceAtLeast(1e-9)

        fun x(point: ChartPoint) = ((point.tMillis - start).toDouble() / duration * size.width).toFloat()
        fun y(point: ChartPoint) = (size.height - ((point.value - range.min) / scale) * size.height).toFloat()

        for (item in series) {
            // Null points split a series into separately drawn segments.
            val segments = mutableListOf<MutableList<ChartPoint>>()
            var current = mutableListOf<ChartPoint>()
            for (point in item.points) {
                if (point == null) {
                    // Leading or repeated nulls add no empty segment, because current is stored
                    // only when it holds points.
                    if (current.isNotEmpty()) segments += current; current = mutableListOf()
                } else current += point
            }
            if (current.isNotEmpty()) segments += current
            for (segment in segments) {
                // A lone point has no neighbour to join, so it is drawn as a dot with a radius of
                // 3 pixels.
                if (segment.size == 1) drawCircle(item.color, 3f, Offset(x(segment[0]), y(segment[0])))
                else {
                    val path = Path().apply {
                        moveTo(x(segment[0]), y(segment[0]))
                        segment.drop(1).forEach { lineTo(x(it), y(it)) }
                    }
                    drawPath(path, item.color, style = Stroke(width = 3f))
                }
            }
        }
    }
}
