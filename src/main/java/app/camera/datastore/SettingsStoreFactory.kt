/*
 * Builds a Preferences DataStore stored in the file named settings under the app's datastore
 * directory. It uses the application context, has no corruption handler or migrations, and runs
 * its work in its own scope on the IO dispatcher.
 */
package app.camera.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.torteren.camera.AppApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object SettingsStoreFactory : () -> DataStore<Preferences> {
    override fun invoke(): DataStore<Preferences> {
        val applicationContext = AppApplication.app.applicationContext
        return PreferenceDataStoreFactory.create(
            corruptionHandler = null,
            migrations = listOf(),
            produceFile = { applicationContext.preferencesDataStoreFile("settings") },
            scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        )
    }
}
