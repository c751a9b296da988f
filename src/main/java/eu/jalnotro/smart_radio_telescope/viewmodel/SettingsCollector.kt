package eu.jalnotro.smart_radio_telescope.viewmodel

import eu.jalnotro.smart_radio_telescope.network.TelescopeApi
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every settings emission reaches this collector, so a host change takes effect without recreating
 * the client.
 */
class SettingsCollector(private val model: TelescopeViewModel) : FlowCollector<TelescopeViewModel.Settings> {
    override suspend fun emit(value: TelescopeViewModel.Settings) {
        // The scheme is prepended here, so the host must be stored without one.
        val base = "http://${value.host}"
        // api is lateinit: create it on the first emission, update the base URL afterwards
        val current = try { model.api } catch (e: UninitializedPropertyAccessException) { null }
        if (current == null) model.api = TelescopeApi(base) else current.updateBaseUrl(base)
    }
}
