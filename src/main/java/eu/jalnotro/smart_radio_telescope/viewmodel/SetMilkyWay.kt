package eu.jalnotro.smart_radio_telescope.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

/** Writes [on] to the Milky Way preference. */
fun MutablePreferences.setMilkyWay(on: Boolean) {
    // An explicit false replaces the absent-key default in MilkyWayMappingCollector.
    this[TelescopeViewModel.KEY_MILKY_WAY] = on
}
