/*
 * Draws a circular joystick and turns drags on it into jog velocities sent to the view model.
 * Below it, a line shows whether the controller reports the AZ or EL limit as reached. The knob
 * offset is the only local state: the gesture handler writes it and sends a velocity, and the
 * Canvas redraws from it. Every drag ends with a zero velocity, whether it finishes or is
 * cancelled.
 */
package eu.jalnotro.smart_radio_telescope.ui.control

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import eu.jalnotro.smart_radio_telescope.control.JoystickMath
import eu.jalnotro.smart_radio_telescope.control.ZERO_VELOCITY
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

/**
 * A stick on a Canvas: dragging jogs AZ (sideways) and EL (up/down) at the speed
 * [JoystickMath.velocity] gives for the offset; releasing stops both axes.
 */
@Composable
fun JoystickTab(vm: TelescopeViewModel) {
    val limits by vm.jogLimits.collectAsState()
    // The knob's offset from the centre, in pixels.
    var knob by remember { mutableStateOf(Offset.Zero) }
    val base = MaterialTheme.colorScheme.surfaceVariant
    val stick = MaterialTheme.colorScheme.primary

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Canvas(
            Modifier.fillMaxWidth().aspectRatio(1f).testTag("joystick").pointerInput(Unit) {
                // The stick's full range is half the width. Because of aspectRatio(1f) the canvas
                // is square, so this is also half the height.
                val radius = size.width / 2f
                val centre = Offset(size.width / 2f, size.height / 2f)
                // Shared by end and cancel, so an interrupted drag also recentres the knob and
                // stops both axes.
                fun release() {
                    knob = Offset.Zero
                    vm.jog(ZERO_VELOCITY)
                }
                // The knob follows the finger's absolute position relative to the centre, not
                // summed deltas, and every move sends a fresh velocity. The view model's JogGate
                // coalesces these sends.
                detectDragGestures(
                    onDragStart = { knob = it - centre },
                    onDrag = { change, _ ->
                        knob = change.position - centre
                        vm.jog(JoystickMath.velocity(knob.x, knob.y, radius))
                    },
                    onDragEnd = { release() },
                    onDragCancel = { release() },
                )
            },
        ) {
            val radius = size.width / 2f
            drawCircle(base, radius)
            // A thin ring at DEAD_ZONE times the radius marks the dead zone's edge.
            drawCircle(stick, radius * JoystickMath.DEAD_ZONE.toFloat(), style = Stroke(2f))
            // The offset may go past the rim but is drawn clamped to it. For example, radius 100
            // and offset (0, 200) scale by 100/200 to (0, 100). The velocity still uses the
            // unclamped offset, which JoystickMath saturates.
            val shown = if (knob.getDistance() > radius) knob * (radius / knob.getDistance()) else knob
            drawCircle(stick, radius * 0.2f, center + shown)
        }
        Text(
            "Limit: AZ ${if (limits.az) "reached" else "free"} · EL ${if (limits.el) "reached" else "free"}",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
