/*
 * Takes photos through the camera screen that it shares with CameraScreenTest, and checks what
 * happens to each capture. open() starts the activity through TestHost, waits out the thumbnail's
 * first load and switches tab if asked. saved() waits for the view model's savedUris and turns
 * that URI into a File. assertSavedScannedAndShown then checks that the file is a non-empty .jpg
 * in the output directory, was passed to the media scanner and became the thumbnail's tag. Each
 * open replaces the inherited activity field, so closeCamera must come before a second open within
 * one test.
 */
package com.torteren.camera

import android.net.Uri
import android.view.View
import app.camera.datastore.AppPreferences
import app.camera.fragment.NormalCameraFragment
import app.camera.fragment.SquareCameraFragment
import com.torteren.camera.activity.CameraActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class PhotoTest : CameraScreenTest() {
    /**
     * Valid only while the shown fragment is a NormalCameraFragment or a subclass; the square test
     * casts SquareCameraFragment this way too.
     */
    private val photo get() = activity.currentFragment as NormalCameraFragment

    /**
     * Tab 2 is the page the camera opens on, so only other pages are tapped.
     */
    private fun open(page: Int = 2): CameraActivity {
        activity = TestHost.openCamera()
        // the screen reads the newest media for its thumbnail half a second after it shows: the photo comes after
        Thread.sleep(500).also { TestHost.settle(100) }
        if (page != 2) TestHost.tapTab(activity, page).also { TestHost.settle(300) }
        return activity
    }

    private fun saved(): File {
        TestHost.waitFor { activity.cameraViewModel.savedUris.value != null }
        TestHost.settle(100)
        // savedUris holds a file URI, so its path is the saved file's path.
        return File(activity.cameraViewModel.savedUris.value!!.path!!)
    }

    private fun assertSavedScannedAndShown(file: File) {
        assertTrue(file.exists() && file.length() > 0)
        assertEquals(File(activity.cameraViewModel.outputDirectory()), file.parentFile)
        assertTrue(file.name.endsWith(".jpg"))
        // The shadow scanner records every path handed to MediaScannerConnection.
        assertTrue(file.absolutePath in ShadowMediaScannerConnection.getSavedPaths())
        assertEquals(Uri.fromFile(file), activity.binding.thumbnailView.tag)
    }

    @Test
    fun theShutterSavesAPhotoThatIsScannedAndShownOnTheThumbnail() {
        open()
        activity.binding.shutter.performClick()
        assertSavedScannedAndShown(saved())
    }

    @Test
    fun theSquareModeSavesASquarePhoto() {
        open(page = 3)
        assertTrue(activity.currentFragment is SquareCameraFragment)
        // In square mode the capture's crop rectangle has equal sides, whatever the sensor's
        // resolution.
        val crop = (activity.currentFragment as NormalCameraFragment).imageCapture!!.resolutionInfo!!.cropRect
        assertEquals(crop.width(), crop.height())
        activity.binding.shutter.performClick()
        assertSavedScannedAndShown(saved())
    }

    @Test
    fun theStoredPhotoQualityCapsTheResolution() {
        // The default quality gives 2048x1536. Quality 2 gives 1024x768, whose 786,432 pixels stay
        // under 1280x720's 921,600.
        assertEquals(android.util.Size(2048, 1536), open().let { photo.imageCapture!!.resolutionInfo!!.resolution })
        // The first camera is released before the stored quality changes and a new activity is
        // opened.
        closeCamera()
        AppPreferences.rearCameraPhotoQuality = 2 // low: no more pixels than 1280x720
        assertEquals(android.util.Size(1024, 768), open().let { photo.imageCapture!!.resolutionInfo!!.resolution })
    }

    @Test
    fun aTimerPhotoCountsDownThenIsTaken() {
        open()
        with(activity.binding) {
            // The timer menu is opened first and the 3 s choice is picked from it.
            funcTimer.performClick()
            funcTimer3s.performClick()
            shutter.performClick()
            TestHost.settle(100)
            assertEquals(View.VISIBLE, timerCountdown.visibility)
            assertFalse(shutter.isEnabled)
            assertTrue(activity.hiddenViews.all { it.visibility == View.GONE })
            // One sample per second gives 3, 2, 1, 0, after which the photo is taken and the
            // controls come back.
            val counts = (1..4).map {
                TestHost.settle(1000)
                timerCountdown.text.toString()
            }
            assertEquals(listOf("3", "2", "1", "0"), counts)
            val file = saved()
            assertEquals(View.GONE, timerCountdown.visibility)
            assertTrue(shutter.isEnabled)
            assertTrue(activity.hiddenViews.all { it.visibility == View.VISIBLE })
            assertSavedScannedAndShown(file)
        }
    }

    @Test
    fun backCancelsARunningCountdown() {
        open()
        with(activity.binding) {
            funcTimer.performClick()
            funcTimer5s.performClick()
            // a double tap starts one countdown, which Back cancels whole
            repeat(2) { shutter.performClick() }
            TestHost.settle(1500)
            // The countdown still reads 5 after 1.5 s.
            assertEquals("5", timerCountdown.text.toString())
            activity.onBackPressed()
            TestHost.settle(100)
            // While a countdown runs, Back only stops the countdown and leaves the screen open.
            assertFalse(activity.isFinishing)
            assertEquals(View.GONE, timerCountdown.visibility)
            assertTrue(shutter.isEnabled)
            // Six more seconds pass without the text changing and with nothing saved, so the
            // cancelled countdown never fires a capture.
            TestHost.settle(6000)
            assertEquals("5", timerCountdown.text.toString())
            assertEquals(null, activity.cameraViewModel.savedUris.value)
        }
    }
}
