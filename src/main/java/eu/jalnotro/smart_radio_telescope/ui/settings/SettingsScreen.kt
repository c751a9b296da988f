/*
 * Shows a settings form whose fields start from the view model's settings flow. Each field edits a
 * local string copy. Nothing reaches the view model until Save is pressed. The button then parses
 * the numbers, stores everything through saveSettings and calls disconnect.
 */
package eu.jalnotro.smart_radio_telescope.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

@Composable
fun SettingsScreen(vm: TelescopeViewModel) {
    // collectAsState recomposes the screen whenever vm.settings emits, and the remember keys below
    // read from this value.
    val settings by vm.settings.collectAsState()

    // Local editable copies, reset whenever the corresponding setting changes
    var host     by remember(settings.host) { mutableStateOf(settings.host) }
    // The key is the stored number, not the text, so saving a text that parses to the same value
    // keeps what was typed: with 51.0 stored, entering "51" saves 51.0, the key is unchanged and
    // the field still shows "51".
    var latStr   by remember(settings.lat)  { mutableStateOf(settings.lat.toString()) }
    var lonStr   by remember(settings.lon)  { mutableStateOf(settings.lon.toString()) }
    var jogStr   by remember(settings.jogDeg) {
        mutableStateOf(settings.jogDeg.toString())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)

        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            label = { Text("Host (IP or hostname)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        OutlinedTextField(
            value = latStr,
            onValueChange = { latStr = it },
            label = { Text("Default latitude (°)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        OutlinedTextField(
            value = lonStr,
            onValueChange = { lonStr = it },
            label = { Text("Default longitude (°)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        // Any text is accepted while typing; it is parsed only on Save, so zero or negative jog
        // sizes pass through unchecked.
        OutlinedTextField(
            value = jogStr,
            onValueChange = { jogStr = it },
            label = { Text("Jog size (degrees)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        Button(
            onClick = {
                val lat = latStr.toDoubleOrNull() ?: 51.0
                val lon = lonStr.toDoubleOrNull() ?: 7.0
                val jog = jogStr.toDoubleOrNull() ?: 1.0
                vm.saveSettings(host, lat, lon, jog)
                vm.disconnect()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Save Settings")
        }
    }
}
