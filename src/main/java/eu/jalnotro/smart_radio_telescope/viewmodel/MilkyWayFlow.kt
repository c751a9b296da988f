package eu.jalnotro.smart_radio_telescope.viewmodel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of [Boolean] that reflects whether the Milky Way is enabled, mapped from
 * the raw DataStore [Preferences] flow.
 */
class MilkyWayFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collector starts its own upstream collection; nothing is cached or shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MilkyWayMappingCollector(collector))
    }
}
