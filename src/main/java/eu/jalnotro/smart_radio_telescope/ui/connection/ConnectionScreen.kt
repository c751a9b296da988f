/*
 * Shows the connect form. A host field is seeded from the stored settings, and the Connect button
 * hands the raw text to TelescopeViewModel.connect. A spinner shows while connectionState is
 * Connecting, and the message shows when it is Error. The field keeps only local text; validity
 * and outcome come back through the view model's state flows.
 */
package eu.jalnotro.smart_radio_telescope.ui.connection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import eu.jalnotro.smart_radio_telescope.model.ConnectionState
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

/**
 * Asks for the controller's host (from the settings, editable) and connects; shows the progress
 * and why the last attempt or link failed.
 */
@Composable
fun ConnectionScreen(vm: TelescopeViewModel) {
    val settings by vm.settings.collectAsState()
    val state by vm.connectionState.collectAsState()
    // Keyed on the stored host. When connect stores a newly parsed host, the field resets to it
    // and any unsaved edit is dropped.
    var host by remember(settings.host) { mutableStateOf(settings.host) }
    // Drives both the disabled button and the spinner from the same state.
    val connecting = state is ConnectionState.Connecting

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("Connect to the telescope", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            label = { Text("Host (host, host:port or [IPv6])") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while connecting, so a second tap cannot start another link. The untrimmed text
        // goes to connect, which parses it and reports a bad host as an Error.
        Button(onClick = { vm.connect(host) }, enabled = !connecting, modifier = Modifier.fillMaxWidth()) {
            Text("Connect")
        }
        if (connecting) CircularProgressIndicator()
        (state as? ConnectionState.Error)?.let {
            // Only an Error state has a message to show; Disconnected and Connected show nothing
            // here.
            Text(it.message, color = MaterialTheme.colorScheme.error)
        }
    }
}
