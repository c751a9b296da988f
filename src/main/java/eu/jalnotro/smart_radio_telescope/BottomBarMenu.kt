/*
 * Draws the bottom navigation bar from a list of screens. It highlights the item whose route
 * matches the current back stack entry, and a tap navigates to that item's route.
 */
package eu.jalnotro.smart_radio_telescope

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

/** The bottom bar: one entry per [Screen], in the order of [items]. */
@Composable
fun BottomBarMenu(navController: NavHostController, items: List<Screen>) {
    // Read as state, so the bar recomposes and moves the highlight whenever navigation changes the
    // current entry.
    val entry by navController.currentBackStackEntryAsState()
    NavigationBar {
        items.forEach { screen ->
            NavigationBarItem(
                selected = entry?.destination?.route == screen.route,
                onClick = {
                    navController.navigate(screen.route) {
                        // Pops back to the start destination and saves the popped state. Switching
                        // tabs therefore never piles entries onto the back stack, no second copy
                        // of the tab on top is made, and the target tab gets back what was saved
                        // for it.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { Icon(screen.icon, contentDescription = null) },
                label = { Text(screen.label) },
            )
        }
    }
}
