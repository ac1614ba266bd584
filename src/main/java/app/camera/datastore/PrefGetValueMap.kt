package app.camera.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The stored value of delegate read from the preferences flow, or its default when the key is not
 * stored.
 */
class PrefGetValueMap(
    private val upstream: Flow<Preferences>,
    val delegate: PreferenceProperty,
    val key: Preferences.Key<Any>
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        upstream.collect(PrefGetValueCollector(collector, this))
    }
}
