/*
 * Builds a telescope control screen in Jetpack Compose that turns taps and typed numbers into
 * calls on TelescopeViewModel. ControlScreen keeps a stop button and four homing buttons above a
 * tab row, and the tab index, held as local remembered state, chooses which tab body is composed
 * below it. The direct tab sends absolute angles or fixed-size jog steps, and the RA/Dec tab sends
 * sky coordinates; neither tab does any math of its own. Settings are read as collected state, so
 * a new jog size recomposes the direct tab with the new step.
 */
package eu.jalnotro.smart_radio_telescope.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

@Composable
fun ControlScreen(vm: TelescopeViewModel) {
    // Each new value emitted by vm.settings recomposes this screen, and the new jogDeg reaches
    // DirectControlTab.
    val settings by vm.settings.collectAsState()
    // Values 0 to 2 match the three tabs and the three branches of the when below; any other value
    // would compose no tab body.
    var tabIndex by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Button(
            onClick = { vm.stop() },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text("STOP") }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // "ALL" calls vm.home(), and every other label is lowercased for homeAxis; for
            // example, "EL" becomes homeAxis("el"). weight(1f) gives each of the four buttons an
            // equal share of the row.
            listOf("ALL", "AZ", "EL", "POL").forEach { axis ->
                OutlinedButton(
                    onClick = { if (axis == "ALL") vm.home() else vm.homeAxis(axis.lowercase()) },
                    modifier = Modifier.weight(1f),
                ) { Text("HOME $axis", style = MaterialTheme.typography.labelSmall) }
            }
        }
        Spacer(Modifier.height(16.dp))
        TabRow(selectedTabIndex = tabIndex) {
            Tab(selected = tabIndex == 0, onClick = { tabIndex = 0 }, text = { Text("Direct") })
            Tab(selected = tabIndex == 1, onClick = { tabIndex = 1 }, text = { Text("RA/Dec") })
            Tab(selected = tabIndex == 2, onClick = { tabIndex = 2 }, text = { Text("Joystick") })
        }
        Spacer(Modifier.height(16.dp))
        // Each tab's remembered text fields live inside its branch, so switching tabs drops that
        // state and typed values are cleared.
        when (tabIndex) {
            0 -> DirectControlTab(vm, settings.jogDeg)
            1 -> RaDecTab(vm)
            2 -> JoystickTab(vm)
        }
    }
}

@Composable
fun DirectControlTab(vm: TelescopeViewModel, jogDeg: Double) {
    var az by remember { mutableStateOf("") }
    var el by remember { mutableStateOf("") }
    var pol by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The destructured value is only a read-only snapshot, so the index i routes each edit
        // back to its own variable; for example, typing "45" in the second field sets el.
        listOf("AZ" to az, "EL" to el, "POL" to pol).forEachIndexed { i, (label, value) ->
            OutlinedTextField(
                value = value,
                onValueChange = { v ->
                    when (i) { 0 -> az = v; 1 -> el = v; 2 -> pol = v }
                },
                label = { Text("$label (°)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        Button(
            onClick = {
                val a = az.toDoubleOrNull() ?: return@Button
                val e = el.toDoubleOrNull() ?: return@Button
                val p = pol.toDoubleOrNull() ?: return@Button
                vm.goto(a, e, p)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Go to position") }

        Spacer(Modifier.height(8.dp))
        Text("Jog ($jogDeg°)", style = MaterialTheme.typography.titleSmall)
        // The jog buttons send jogDeg with a sign, so jogDeg 0.5 gives move("az", -0.5) or
        // move("az", 0.5); the lowercase axis names match the form used for homeAxis.
        listOf("az", "el", "pol").forEach { axis ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(axis.uppercase(), modifier = Modifier.width(36.dp))
                OutlinedButton(onClick = { vm.move(axis, -jogDeg) }, modifier = Modifier.weight(1f)) { Text("−") }
                OutlinedButton(onClick = { vm.move(axis, jogDeg) }, modifier = Modifier.weight(1f)) { Text("+") }
            }
        }
    }
}

@Composable
fun RaDecTab(vm: TelescopeViewModel) {
    var ra by remember { mutableStateOf("") }
    var dec by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = ra, onValueChange = { ra = it }, label = { Text("RA (hours)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = dec, onValueChange = { dec = it }, label = { Text("Dec (degrees)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // RA is passed in hours and Dec in degrees, unconverted, and nothing is sent unless both
        // fields parse as numbers.
        Button(
            onClick = {
                val r = ra.toDoubleOrNull() ?: return@Button
                val d = dec.toDoubleOrNull() ?: return@Button
                vm.gotoRaDec(r, d)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("GoTo RA/Dec (J2000)") }
        Text(
            "RPi computes AZ/EL from the current time + location from Settings.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
