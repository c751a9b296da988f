package eu.jalnotro.smart_radio_telescope.viewmodel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards raw DataStore Preferences to a downstream FlowCollector,
 * mapping each Preferences object to a typed Settings object.
 */
class SettingsMappingCollector(
    private val downstream: FlowCollector<TelescopeViewModel.Settings>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Keys fall back independently: a store holding only a host yields that host, latitude
        // 51.0, longitude 7.0 and a 1.0-degree jog.
        downstream.emit(
            TelescopeViewModel.Settings(
                value[TelescopeViewModel.KEY_HOST] ?: "srt.local",
                value[TelescopeViewModel.KEY_LAT] ?: 51.0,
                value[TelescopeViewModel.KEY_LON] ?: 7.0,
                value[TelescopeViewModel.KEY_JOG_DEG] ?: 1.0,
            ),
        )
    }
}
