package app.camera.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrefGetValueCollector(private val downstream: FlowCollector<Any>, private val map: PrefGetValueMap) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        @Suppress("UNCHECKED_CAST")
        val unchecked: Any = if (!value.contains(map.key)) {
            map.delegate.defaultValue
        } else {
            run { value[map.key] ?: map.delegate.defaultValue }
        }
        downstream.emit(unchecked)
    }
}
