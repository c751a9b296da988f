package eu.jalnotro.smart_radio_telescope.viewmodel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards raw DataStore [Preferences] to a downstream [FlowCollector] of [Boolean],
 * reading the milky-way preference.
 */
class MilkyWayMappingCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key means disabled. Every preferences change is forwarded, even when this flag
        // is unchanged.
        downstream.emit(value[TelescopeViewModel.KEY_MILKY_WAY] ?: false)
    }
}
