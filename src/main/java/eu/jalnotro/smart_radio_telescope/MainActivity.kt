package eu.jalnotro.smart_radio_telescope

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import eu.jalnotro.smart_radio_telescope.ui.splash.SplashScreen

/**
 * The start: the app ([MainActivityComposables.themeContent]) with the splash over it until the
 * splash finishes or is skipped. savedInstanceState is only passed on to super.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var splashDone by rememberSaveable { mutableStateOf(false) }
            Box(Modifier.fillMaxSize()) {
                MainActivityComposables.themeContent()
                if (!splashDone) SplashScreen(onFinished = { splashDone = true })
            }
        }
    }
}
