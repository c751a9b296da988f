/*
 * Defines the app's five screens as a closed set of singleton objects, each pairing a lowercase
 * route string with a display label and a Material icon, so a `when` over Screen covers every case
 * without an else branch.
 */
package eu.jalnotro.smart_radio_telescope

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Stars
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All five routes are distinct strings, so a route alone identifies one screen.
 */
sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    object SkyView   : Screen("skyview",   "Sky",        Icons.Default.Stars)
    object Control   : Screen("control",   "Control",    Icons.Default.Gamepad)
    object Dashboard : Screen("dashboard", "Dashboard",  Icons.Default.Speed)
    object System    : Screen("system",    "System",     Icons.Default.PowerSettingsNew)
    object Settings  : Screen("settings",  "Settings",   Icons.Default.Settings)
}
