package eu.jalnotro.smart_radio_telescope.viewmodel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of [TelescopeViewModel.Settings] that reads from the DataStore preferences,
 * mapping the raw [Preferences] to a typed [TelescopeViewModel.Settings] object.
 */
class SettingsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<TelescopeViewModel.Settings> {
    /**
     * Each collect starts a fresh upstream collection; one Settings is emitted per Preferences
     * emission, even when unrelated keys change.
     */
    override suspend fun collect(collector: FlowCollector<TelescopeViewModel.Settings>) {
        upstream.collect(SettingsMappingCollector(collector))
    }
}
