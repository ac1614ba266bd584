/*
 * Turns each Preferences snapshot into the property's value under map.key and passes it
 * downstream. The property's default is used when the key is absent or holds null.
 */
package app.camera.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrefGetValueCollector(private val downstream: FlowCollector<Any>, private val map: PrefGetValueMap) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored: Any = if (!value.contains(map.key)) {
            map.delegate.defaultValue
        } else {
            value[map.key] ?: map.delegate.defaultValue
        }
        downstream.emit(stored)
    }
}
