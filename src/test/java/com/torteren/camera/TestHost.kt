package com.torteren.camera

import android.os.Looper
import androidx.datastore.preferences.core.edit
import app.camera.datastore.AppPreference
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ViewTarget
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** What the tests share: the stored settings of the process, and the clock. */
object TestHost {
    /** The DataStore outlives a test's application: every test starts from empty settings. */
    fun clearSettings() = runBlocking { AppPreference.dataStore.edit { it.clear() } }

    @Suppress("UNCHECKED_CAST")
    fun settingsFile(): File {
        val store = AppPreference.dataStore.let { wrapper ->
            wrapper.javaClass.getDeclaredField("delegate").apply { isAccessible = true }.get(wrapper)
        }
        val file = store.javaClass.getDeclaredField("file\$delegate").apply { isAccessible = true }
        return (file.get(store) as Lazy<File>).value
    }

    /**
     * Glide outlives a test's application too, and each application sets Glide's view tag once:
     * tests that load images let the next application set it again.
     */
    fun resetGlide() {
        Glide.tearDown()
        ViewTarget::class.java.getDeclaredField("isTagUsedAtLeastOnce").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Runs the main looper in small steps until the condition holds, for at most 5 s of real time. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!condition() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for the time given, letting background threads work meanwhile. */
    fun settle(millis: Long = 1000) = repeat((millis / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
