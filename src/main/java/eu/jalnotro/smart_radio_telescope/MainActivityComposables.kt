package eu.jalnotro.smart_radio_telescope

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import eu.jalnotro.smart_radio_telescope.model.ConnectionState
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownState
import eu.jalnotro.smart_radio_telescope.ui.connection.ConnectionScreen
import eu.jalnotro.smart_radio_telescope.ui.control.ControlScreen
import eu.jalnotro.smart_radio_telescope.ui.dashboard.DashboardScreen
import eu.jalnotro.smart_radio_telescope.ui.settings.SettingsScreen
import eu.jalnotro.smart_radio_telescope.ui.site.PhoneSiteEffect
import eu.jalnotro.smart_radio_telescope.ui.skyview.SkyViewScreen
import eu.jalnotro.smart_radio_telescope.ui.system.ShutdownOutcomeScreen
import eu.jalnotro.smart_radio_telescope.ui.system.SystemScreen
import eu.jalnotro.smart_radio_telescope.ui.theme.TelescopeTheme
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

internal object MainActivityComposables {

    /**
     * Retry calls shutdownPi() again on the same view model, so it restarts the whole shutdown
     * request.
     */
    private fun ShutdownRetryAction(model: TelescopeViewModel): () -> Unit = { model.shutdownPi() }

    @Composable
    private fun DashboardDestination(model: TelescopeViewModel) {
        DashboardScreen(model)
    }

    @Composable
    private fun ControlDestination(model: TelescopeViewModel) {
        ControlScreen(model)
    }

    @Composable
    private fun SkyViewDestination(model: TelescopeViewModel) {
        SkyViewScreen(model)
    }

    @Composable
    private fun SettingsDestination(model: TelescopeViewModel) {
        SettingsScreen(model)
    }

    @Composable
    private fun SystemDestination(model: TelescopeViewModel) {
        SystemScreen(model)
    }

    /**
     * Chooses one of three views in a fixed order. Done shows the outcome screen whatever the
     * connection state, but Failed does so only while the connection is not Connected. A
     * failed shutdown with a live connection falls through to the tabbed UI.
     */
    internal val mainContent: @Composable () -> Unit = {
        val vm: TelescopeViewModel = viewModel()
        val connectionState by vm.connectionState.collectAsState()
        val shutdownState by vm.shutdownState.collectAsState()
        val navController: NavHostController = rememberNavController()

        val notConnected = connectionState !is ConnectionState.Connected
        val terminalShutdownMessage = when (val s = shutdownState) {
            is ShutdownState.Done -> s.message
            is ShutdownState.Failed -> s.message
            else -> null
        }

        if (shutdownState is ShutdownState.Done ||
            (notConnected && shutdownState is ShutdownState.Failed)) {
            // Shutdown completed, or it failed while the connection is down.
            ShutdownOutcomeScreen(
                message = terminalShutdownMessage ?: "",
                isFailure = shutdownState is ShutdownState.Failed,
                onDismiss = { vm.resetShutdownState() },
            )
        } else if (notConnected) {
            // The connection is not up and no shutdown outcome is pending, so the user is sent to
            // (re)connect.
            ConnectionScreen(vm)
        } else {
            // Asks the phone for the site while the controller has only its fallback.
            PhoneSiteEffect(vm)
            // This list order is the order of the bottom bar entries.
            val items = listOf(
                Screen.Dashboard,
                Screen.Control,
                Screen.SkyView,
                Screen.Settings,
                Screen.System,
            )

            // innerPadding is passed to the NavHost so the bottom bar does not cover the screen
            // content.
            Scaffold(
                bottomBar = { BottomBarMenu(navController, items) },
            ) { innerPadding ->
                NavHost(
                    navController = navController,
                    startDestination = Screen.Dashboard.route,
                    modifier = Modifier.padding(innerPadding),
                ) {
                    // Every destination gets the one vm obtained above, so all tabs share the same
                    // state.
                    composable(Screen.Dashboard.route) { DashboardDestination(vm) }
                    composable(Screen.Control.route) { ControlDestination(vm) }
                    composable(Screen.SkyView.route) { SkyViewDestination(vm) }
                    composable(Screen.Settings.route) { SettingsDestination(vm) }
                    composable(Screen.System.route) { SystemDestination(vm) }
                }
            }
        }
    }

    /**
     * The theme wraps all three branches of mainContent.
     */
    internal val themeContent: @Composable () -> Unit = {
        TelescopeTheme {
            mainContent()
        }
    }
}
