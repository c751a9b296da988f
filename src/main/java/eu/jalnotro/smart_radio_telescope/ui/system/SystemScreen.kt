/*
 * Compose screens for powering off the Raspberry Pi through TelescopeViewModel. SystemScreen
 * follows the view model's shutdown state. On Failed it shows the error and a Back button;
 * otherwise it explains the shutdown and offers a red button. That button only opens a
 * confirmation dialog, and only the dialog's confirm action calls shutdownPi.
 * ShutdownOutcomeScreen is a separate stateless view that shows a result message and a dismiss
 * button.
 */
package eu.jalnotro.smart_radio_telescope.ui.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownState
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

@Composable
fun SystemScreen(vm: TelescopeViewModel) {
    // The screen recomposes on each new shutdown state the view model emits.
    val state by vm.shutdownState.collectAsState()
    // Local flag that controls whether the confirmation dialog shows. It is kept with remember,
    // not rememberSaveable, so a configuration change closes the dialog.
    var confirming by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("System", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))

        if (state is ShutdownState.Failed) {
            // The explicit cast is needed because state is a delegated property, and Kotlin cannot
            // smart-cast delegated properties after the is check.
            Text(
                text = (state as ShutdownState.Failed).message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(16.dp))
            // The normal content comes back only once the view model emits a state other than
            // Failed after resetShutdownState.
            Button(onClick = { vm.resetShutdownState() }) {
                Text("Back")
            }
            // This leaves the Column lambda early, so the description and shutdown button are not
            // drawn. The dialog block after the Column is still evaluated.
            return@Column
        }

        Text(
            text = "Shuts the Raspberry Pi down cleanly. The mount is stopped first and the " +
                "motor drivers are powered down.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Afterwards the Pi is off. Turning it back on needs physical access to the hardware.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(32.dp))

        // While a request is in flight, the button is disabled and its label changes. This stops a
        // second confirmation dialog from being opened until the state leaves Sending.
        val sending = state is ShutdownState.Sending
        if (sending) {
            CircularProgressIndicator(modifier = Modifier.height(24.dp).width(24.dp))
            Spacer(Modifier.height(16.dp))
        }

        Button(
            onClick = { confirming = true },
            enabled = !sending,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
            ),
        ) {
            Text(if (sending) "Shutting down…" else "Shut down the Pi")
        }
    }

    // confirming is cleared before shutdownPi is called, so the dialog closes at once. Cancel or
    // dismissing outside the dialog clears the flag without sending anything.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Shut down the Raspberry Pi?") },
            text = {
                Text(
                    "This powers the whole system off. You will need physical access to " +
                        "switch it on again, and this app will lose its connection.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    vm.shutdownPi()
                }) {
                    Text("Shut down")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * Full-screen result of a shutdown request, with a single button to dismiss it.
 */
@Composable
fun ShutdownOutcomeScreen(message: String, isFailure: Boolean, onDismiss: () -> Unit) {
    // isFailure alone chooses both the title and its colour. For example, true gives "Not shut
    // down" in the error colour, and false gives "Shut down" in onSurface.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (isFailure) "Not shut down" else "Shut down",
            color = if (isFailure) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(16.dp))
        Text(message, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(32.dp))
        // onDismiss is the screen's only action, and the caller decides what dismissing does.
        Button(onClick = onDismiss) { Text("OK") }
    }
}
