package eu.jalnotro.smart_radio_telescope

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows a single fixed headline inside RTATheme. savedInstanceState is only passed on to super.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RTATheme {
                // Fills the screen with a 16 dp inset on every side.
                Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    Text(
                        text = "This is version 1.08 of Smart Radio Telescope. Now we have a class TelescopeApp and MyApp",
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
            }
        }
    }
}
