package com.torteren.camera

import android.Manifest
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.recyclerview.widget.RecyclerView
import app.camera.CameraConfig
import app.camera.fragment.AbsCameraFragment
import com.torteren.camera.activity.CameraActivity
import host.CameraDevices
import host.MediaStoreProvider
import host.VideoEncoders
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import androidx.datastore.preferences.core.edit
import app.camera.datastore.AppPreference
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ViewTarget
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** What the tests share: the stored settings of the process, the camera, and the clock. */
object TestHost {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The phone as the camera tests need it: the stand-ins installed and the permissions granted. */
    fun installCamera() {
        clearSettings()
        CameraConfig.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        CameraDevices.install(app)
        VideoEncoders.install()
        MediaStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * CameraX outlives a test's application: each camera test shuts it down, once any start of it
     * is done, so that the next test's camera starts with the next test's cameras.
     */
    fun closeCamera() {
        val provider = ProcessCameraProvider.getInstance(app).also { waitFor(it::isDone) }
        provider.get().shutdownAsync().let { waitFor { it.isDone } }
        resetGlide()
    }

    fun streaming(fragment: AbsCameraFragment?) =
        (fragment?.previewView as? PreviewView)?.previewStreamState?.value == PreviewView.StreamState.STREAMING

    /** Opens the camera screen on its start page, with the preview streaming; [created] sees it as it is first shown. */
    fun openCamera(created: (ActivityController<CameraActivity>) -> Unit = {}): CameraActivity =
        Robolectric.buildActivity(CameraActivity::class.java).setup().also(created).get().also { activity ->
            waitFor { activity.binding.viewPager.currentItem == activity.startPage && streaming(activity.currentFragment) }
            settle(300)
        }

    /** Taps a mode's tab and waits for its page. */
    fun tapTab(activity: CameraActivity, page: Int, ready: () -> Boolean = { streaming(activity.currentFragment) }) {
        (activity.binding.tabLayout.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)!!.itemView.performClick()
        waitFor { activity.binding.viewPager.currentItem == page && ready() }
    }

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

    /** Runs the main looper in small steps until the condition holds, for at most 20 s of real time. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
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

/** A test of the camera screen: the camera host is installed before it and closed after it. */
abstract class CameraScreenTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var activity: CameraActivity

    @Before
    fun installCamera() = TestHost.installCamera()

    @After
    fun closeCamera() = TestHost.closeCamera()
}
