/*
 * Writes a value to the app DataStore under the property's name, picking the key type from the
 * value's runtime type. It returns the preferences as they are after the edit.
 */
package app.camera.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

suspend fun PreferenceProperty.prefSetValue(value: Any): Preferences {
    // Types other than Boolean, Int, Float or String throw IllegalArgumentException before any
    // edit starts. Each edit suspends until DataStore has committed the change.
    return when (value) {
        is Boolean -> AppPreference.dataStore.edit { it[booleanPreferencesKey(name)] = value }
        is Int -> AppPreference.dataStore.edit { it[intPreferencesKey(name)] = value }
        is Float -> AppPreference.dataStore.edit { it[floatPreferencesKey(name)] = value }
        is String -> AppPreference.dataStore.edit { it[stringPreferencesKey(name)] = value }
        else -> throw IllegalArgumentException()
    }
}
