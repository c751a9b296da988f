/*
 * Draws voltage samples as one line scaled to fill the canvas, with time mapped across the width
 * and voltage, over the range from SignalMath.computeScale, mapped up the height. Empty input
 * draws nothing, and a single sample draws a flat line at mid-height.
 */
package eu.jalnotro.smart_radio_telescope.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import eu.jalnotro.smart_radio_telescope.signal.SignalMath
import eu.jalnotro.smart_radio_telescope.signal.SignalSample

@Composable
fun SignalChart(samples: List<SignalSample>, modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier = modifier) {
        if (samples.isEmpty()) return@Canvas
        if (samples.size == 1) {
            val y = size.height / 2f
            drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth = 3f)
            return@Canvas
        }

        // Vertical scale is derived from the sampled voltages.
        val range = SignalMath.computeScale(samples.map { it.volts })
        val startTime = samples.first().tMillis
        // The 1 ms floor keeps the x division finite when every sample has the same timestamp, and
        // the 1e-9 floor below does the same for a flat voltage range.
        val durationMs = (samples.last().tMillis - startTime).coerceAtLeast(1L)
        val voltageRange = (range.max - range.min).coerceAtLeast(1e-9)
        val path = Path()

        samples.forEachIndexed { index, sample ->
            val x = ((sample.tMillis - startTime).toDouble() / durationMs * size.width).toFloat()
            // Canvas y grows downward, so range.min lands at the bottom and range.max at the top;
            // e.g. min 0, max 2 and 0.5 V on a height of 100 gives y = 100 - 25 = 75.
            val y = (size.height - ((sample.volts - range.min) / voltageRange * size.height)).toFloat()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }

        drawPath(path = path, color = color, style = Stroke(width = 3f))
    }
}
