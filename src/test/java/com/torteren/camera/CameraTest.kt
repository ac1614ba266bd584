/*
 * Robolectric tests drive the camera screen as a user would. Each test opens CameraActivity
 * through TestHost, acts through views, gesture listeners or permission results, and then waits
 * with waitFor or settle for the camera's asynchronous work. The checks read binding views,
 * drawable levels, the fragment's config and CameraX state. AppPreferences and CameraConfig are
 * global, so a test that depends on them sets them itself, and the camera switch test puts the
 * back camera back at its end.
 */
package com.torteren.camera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.recyclerview.widget.RecyclerView
import app.camera.CameraConfig
import app.camera.datastore.AppPreferences
import app.camera.fragment.AbsCameraFragment
import app.camera.fragment.NormalCameraFragment
import app.camera.fragment.SquareCameraFragment
import app.camera.fragment.VideoCameraFragment
import app.camera.fragment.ZoomableCameraFragment
import app.dialog.PermissionDialogFragment
import com.torteren.camera.activity.CameraActivity
import com.torteren.camera.activity.GalleryActivity
import com.torteren.camera.activity.SettingActivity
import java.io.File
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CameraTest : CameraScreenTest() {
    private fun streaming(fragment: AbsCameraFragment?) = TestHost.streaming(fragment)

    /**
     * Also stores the screen in activity, which the fragment getter and the other helpers read.
     */
    private fun open() = TestHost.openCamera().also { activity = it }

    /**
     * Read again on every use, so after a page change it gives the new mode's fragment; !! fails
     * the test when there is none.
     */
    private val fragment get() = activity.currentFragment!!
    private fun visible(view: View) = view.visibility == View.VISIBLE

    @Test
    fun opensOnThePhotoPageWithFourModesAndItsControls() {
        open()
        assertEquals(4, activity.binding.viewPager.adapter!!.itemCount)
        // The tab strip's first child is the list that holds the tabs.
        val tabs = (activity.binding.tabLayout.getChildAt(0) as RecyclerView)
        assertEquals(4, tabs.adapter!!.itemCount)
        // Page 2 is NORMAL in FragmentType's order.
        assertEquals(2, activity.binding.viewPager.currentItem)
        assertTrue(fragment is NormalCameraFragment)
        with(activity.binding) {
            // Order is flash, ratio, timer, video config, short-video length; the photo mode shows
            // only the first three.
            assertEquals(listOf(true, true, true, false, false),
                listOf(funcFlash, funcRatio, funcTimer, funcVideoConfig, funcShortVideoCountDown).map(::visible))
            assertEquals(R.drawable.shutter, shadowOf(shutter.drawable).createdFromResId)
        }
    }

    private fun permissionDialog() =
        activity.supportFragmentManager.findFragmentByTag("PermissionRequestDialog") as? PermissionDialogFragment

    @Test
    fun deniedPermissionsShowTheRetryDialogThenTheSettingsDialog() {
        // Denied before the screen is built, so its start asks for the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // With a rationale the dialog offers to grant; its button closes the dialog and asks
        // again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestHost.settle(100)
        val retry = permissionDialog()!!
        assertEquals(activity.getString(R.string.permission_grant), retry.requireView().findViewById<android.widget.TextView>(R.id.dialogButton).text)
        retry.requireView().findViewById<View>(R.id.dialogButton).performClick()
        TestHost.settle(100)
        assertNull(permissionDialog())
        val again = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), again.requestedPermissions.toList())

        // Without a rationale the dialog's button opens this package's app-details settings
        // instead.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestHost.settle(100)
        permissionDialog()!!.requireView().findViewById<View>(R.id.dialogButton).performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.torteren.camera", settings.data.toString())
    }

    /**
     * A page counts as reached only once its fragment is also streaming.
     */
    private fun waitForPage(page: Int) = TestHost.waitFor {
        activity.binding.viewPager.currentItem == page && streaming(activity.currentFragment)
    }

    @Test
    fun aTabTapMovesThePagerThroughTheSnapshotAndShowsTheModesControls() {
        open()
        val tabs = activity.binding.tabLayout.getChildAt(0) as RecyclerView
        // Tab 1 is the video mode.
        tabs.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The snapshot covers the screen first, with a picture in it; once the page is reached and
        // 600 ms have passed, it is hidden again.
        TestHost.waitFor { activity.binding.snapshot.visibility == View.VISIBLE }
        assertNotNull(activity.binding.snapshot.drawable)
        waitForPage(1)
        TestHost.settle(600)
        assertTrue(fragment is VideoCameraFragment)
        with(activity.binding) {
            // The video mode shows flash, ratio and video config and hides the timer and the
            // length control.
            assertEquals(listOf(true, true, false, true, false),
                listOf(funcFlash, funcRatio, funcTimer, funcVideoConfig, funcShortVideoCountDown).map(::visible))
            assertEquals(R.drawable.shutter_video, shadowOf(shutter.drawable).createdFromResId)
            assertFalse(visible(snapshot))
        }
    }

    @Test
    fun aFlingMovesThePagerToTheNextMode() {
        open()
        // A fling with a negative x velocity moves from the photo page (2) to the square page (3),
        // whose flags are 10.
        ZoomableCameraFragment.CameraGestureListener(fragment as ZoomableCameraFragment)
            .onFling(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0), -5000f, 0f)
        waitForPage(3)
        assertTrue(fragment is SquareCameraFragment)
        assertEquals(10, fragment.flags)
    }

    @Test
    fun controlsChangeTheirIconsAndReachTheFragment() {
        open()
        val capture = (fragment as NormalCameraFragment)
        with(activity.binding) {
            funcFlash.performClick()
            // One tap gives on (1), so the flash started on auto (0).
            assertEquals(ImageCapture.FLASH_MODE_ON, funcFlash.drawable.level)
            assertEquals(ImageCapture.FLASH_MODE_ON, capture.imageCapture!!.flashMode)

            // Zoom index 1 shows 2x and, after settling, a linear zoom of 1 / 2 = 0.5.
            funcZoom.performClick()
            assertEquals("2x", funcZoom.text)
            assertEquals(1, capture.currentConfig.zoomLevel)
            TestHost.settle(200)
            assertEquals(0.5f, capture.cameraInfo!!.zoomState.value!!.linearZoom)

            funcRatio.performClick()
            assertEquals(1, funcRatio.drawable.level)
            assertEquals(1, capture.currentConfig.aspectMode)

            // The timer button opens the panel; choosing 3 s sets level and captureMode to 3 and
            // closes the panel.
            funcTimer.performClick()
            assertTrue(visible(timerLayout))
            funcTimer3s.performClick()
            assertEquals(3, funcTimer.drawable.level)
            assertEquals(3, capture.currentConfig.captureMode)
            assertFalse(visible(timerLayout))

            // One tap gives 30, so the stored length was 15.
            funcShortVideoCountDown.performClick()
            assertEquals("30s", funcShortVideoCountDown.text)
            assertEquals(30, AppPreferences.shortVideoLength)
        }
    }

    @Test
    fun theCameraSwitchFlipsToTheFrontCamera() {
        open()
        activity.binding.cameraSwitch.performClick()
        // The front camera comes up with the flash off and the zoom back at 1x.
        TestHost.waitFor { CameraConfig.cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA && streaming(activity.currentFragment) }
        assertEquals(CameraSelector.DEFAULT_FRONT_CAMERA, CameraConfig.cameraSelector)
        assertEquals(ImageCapture.FLASH_MODE_OFF, activity.binding.funcFlash.drawable.level)
        assertEquals("1x", activity.binding.funcZoom.text)
        assertEquals(CameraSelector.LENS_FACING_FRONT, (fragment as NormalCameraFragment).cameraInfo!!.lensFacing)
        TestHost.settle(600)
        assertFalse(visible(activity.binding.snapshot))
        // CameraConfig is shared by every test, so the back camera is restored here.
        CameraConfig.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    }

    @Test
    fun aTapDrawsTheFocusRingAndAScrollMovesTheExposureUntilItGoes() {
        var camera: ActivityController<CameraActivity>? = null
        // a tap before the camera is bound focuses nothing and leaves later taps working
        activity = TestHost.openCamera {
            // The controller is kept so the test can end the screen's lifecycle itself.
            camera = it
            ZoomableCameraFragment.CameraGestureListener(it.get().currentFragment as ZoomableCameraFragment)
                .onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        }
        val gestures = ZoomableCameraFragment.CameraGestureListener(fragment as ZoomableCameraFragment)
        val focus = fragment.focusView
        // The tap is taken and the focus ring is drawn as a bitmap.
        assertTrue(gestures.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 120f, 0)))
        assertNotNull((focus.drawable as android.graphics.drawable.BitmapDrawable).bitmap)
        // once the camera has focused, the ring waits 3 s to go
        TestHost.waitFor { fragment.isFocusJobActive() }

        // A negative distanceY must lower the exposure index below zero.
        gestures.onScroll(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100f, 100f, 0), 0f, -40f)
        TestHost.settle(200)
        val exposure = (fragment as NormalCameraFragment).cameraInfo!!.exposureState.exposureCompensationIndex
        assertTrue("exposure $exposure", exposure < 0)

        // 3.1 s is just past the ring's 3 s wait, so its bitmap is gone by then.
        TestHost.settle(3100)
        assertNull((focus.drawable as android.graphics.drawable.BitmapDrawable).bitmap)

        // the focus listener's worker thread ends with the screen
        val shown = fragment
        camera!!.pause().stop().destroy()
        assertTrue((shown.executor as ExecutorService).isShutdown)
    }

    @Test
    fun orientationBandsTurnTheViewsAndReachTheFragments() {
        open()
        // 100° is in the landscape band, which DeviceOrientation maps to -90.
        activity.orientationHandler.onOrientationChanged(100)
        TestHost.waitFor { fragment.orientation == -90 }
        // Lets the views' rotation finish before the switch button's angle is read.
        TestHost.settle(500)
        assertEquals(-90f, activity.binding.cameraSwitch.rotation)
        assertEquals(-90, fragment.orientation)
        // 350° is back in the portrait band, 0.
        activity.orientationHandler.onOrientationChanged(350)
        TestHost.waitFor { fragment.orientation == 0 }
        assertEquals(0, fragment.orientation)
    }

    @Test
    fun theThumbnailShowsTheNewestMediaAndOpensTheGalleryAndSettingsOpensSettings() {
        // A 4×3 JPEG is put in DCIM/Camera before the screen opens, so the thumbnail has media to
        // show; its tag holds the MediaStore content URI.
        val photo = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/old.jpg").apply {
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        open()
        TestHost.waitFor { activity.binding.thumbnailView.tag != null }
        assertTrue(activity.binding.thumbnailView.tag.toString().startsWith("content://media/external/file/"))
        assertTrue(photo.exists())

        // The thumbnail opens the gallery and the settings button opens settings; each started
        // activity is taken from the shadow in turn.
        activity.binding.thumbnailView.performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        activity.binding.funcSettings.performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theCameraScreenStartsFromTheStoredSettings() {
        // Stored before the screen opens, so its buttons and the photo fragment's config start
        // from these values.
        AppPreferences.timer = 5
        AppPreferences.shortVideoLength = 6
        AppPreferences.flash = ImageCapture.FLASH_MODE_OFF
        AppPreferences.zoom = 2
        open()
        with(activity.binding) {
            assertEquals("6s", funcShortVideoCountDown.text)
            assertEquals(5, funcTimer.drawable.level)
            assertEquals(ImageCapture.FLASH_MODE_OFF, funcFlash.drawable.level)
        }
        assertEquals(ImageCapture.FLASH_MODE_OFF, (fragment as NormalCameraFragment).imageCapture!!.flashMode)
        assertEquals(5, fragment.currentConfig.captureMode)
        assertEquals(2, fragment.currentConfig.zoomLevel)
    }
}
