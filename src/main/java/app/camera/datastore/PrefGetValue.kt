/*
 * Reads the stored value of a PreferenceProperty once. It builds a typed DataStore key from the
 * property's name, choosing the key type by the type of its default value, and returns the first
 * value the mapped data flow emits.
 */
package app.camera.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

suspend fun PreferenceProperty.prefGetValue(): Any {
    // A default of any other type throws before DataStore is touched. The unchecked cast holds
    // because the key type always matches defaultValue's type.
    @Suppress("UNCHECKED_CAST")
    val key = when (defaultValue) {
        is Boolean -> booleanPreferencesKey(name)
        is Int -> intPreferencesKey(name)
        is Float -> floatPreferencesKey(name)
        is String -> stringPreferencesKey(name)
        else -> throw IllegalArgumentException()
    } as Preferences.Key<Any>
    // first() suspends until DataStore emits, then stops collecting, so the caller gets one value,
    // not a stream.
    return PrefGetValueMap(AppPreference.dataStore.data, this, key).first()
}
