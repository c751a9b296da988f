/*
 * Stores the host, site latitude and longitude, and jog step under the same keys that
 * SettingsMappingCollector reads back into Settings.
 */
package eu.jalnotro.smart_radio_telescope.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

/** Writes all settings to the DataStore preferences. */
fun MutablePreferences.saveSettings(host: String, lat: Double, lon: Double, jogDeg: Double) {
    this[TelescopeViewModel.KEY_HOST] = host
    this[TelescopeViewModel.KEY_LAT] = lat
    this[TelescopeViewModel.KEY_LON] = lon
    this[TelescopeViewModel.KEY_JOG_DEG] = jogDeg
}
