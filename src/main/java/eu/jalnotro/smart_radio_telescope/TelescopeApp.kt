package eu.jalnotro.smart_radio_telescope

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import eu.jalnotro.smart_radio_telescope.data.StarCatalog

// Application entry point.
class TelescopeApp : Application() {

    /** The app's one settings store, read and written by the view model. */
    val settingsStore: DataStore<Preferences> by lazy {
        PreferenceDataStoreFactory.create { preferencesDataStoreFile("settings") }
    }

    override fun onCreate() {
        super.onCreate()
        StarCatalog.load(this)
    }
}
