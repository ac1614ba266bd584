package app.camera.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The app's one DataStore: DataStore allows a single active instance per file, so it is made once
 * per process.
 */
object AppPreference {
    val dataStore: DataStore<Preferences> by lazy(SettingsStoreFactory)
}
