package app.camera.datastore

import kotlin.reflect.KProperty
import kotlinx.coroutines.runBlocking

/**
 * One stored setting: its key name and the value read while nothing is stored. As a delegate it
 * reads and writes the DataStore synchronously.
 */
class PreferenceProperty(val name: String, val defaultValue: Any) {

    @Suppress("UNCHECKED_CAST")
    fun <T> getSync(): T = runBlocking { prefGetValue() } as T

    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T = getSync()

    operator fun <T : Any> setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        runBlocking { prefSetValue(value) }
    }
}
