package eu.jalnotro.smart_radio_telescope.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

/** Writes [host] to the DataStore preferences. */
fun MutablePreferences.persistHost(host: String) {
    // Only the host key changes; other stored settings keep their values.
    this[TelescopeViewModel.KEY_HOST] = host
}
