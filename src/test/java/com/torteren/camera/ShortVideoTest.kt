/*
 * Records short videos on the camera screen's first tab through TimerVideoFragment. The tests
 * check the circular progress, the views hidden while recording and the file left behind. open()
 * taps tab 0 and waits until the fragment's recorder exists, because shutter taps before that have
 * nothing to record with. progressEachSecond samples the progress bar once a second, and the third
 * test drives FocusGestureListener directly with made-up touch events.
 */
package com.torteren.camera

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import app.camera.datastore.AppPreferences
import app.camera.fragment.FocusGestureListener
import app.camera.fragment.GPUVideoRecorderFragment
import app.camera.fragment.TimerVideoFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortVideoTest : CameraScreenTest() {
    /** Opens the camera screen and taps the short-video tab. */
    private fun open(): TimerVideoFragment {
        activity = TestHost.openCamera()
        // The tap only counts as done once the new fragment has built its recorder.
        TestHost.tapTab(activity, 0) { (activity.currentFragment as? TimerVideoFragment)?.recorder != null }
        TestHost.settle(500)
        return activity.currentFragment as TimerVideoFragment
    }

    /**
     * Gives one sample per second, so the list is as long as the seconds asked for.
     */
    private fun progressEachSecond(seconds: Int) = (1..seconds).map {
        TestHost.settle(1000)
        activity.binding.circleProgressBar.progress
    }

    @Test
    fun aShortVideoRecordsForTheStoredLengthAndStopsByItself() {
        AppPreferences.shortVideoLength = 6
        val fragment = open()
        with(activity.binding) {
            assertTrue(funcShortVideoCountDown.visibility == View.VISIBLE && funcVideoConfig.visibility == View.VISIBLE)
            assertEquals(R.drawable.shutter_video, shadowOf(shutter.drawable).createdFromResId)
            shutter.performClick()
            TestHost.settle(100)
            assertEquals(View.VISIBLE, circleProgressBar.visibility)
            assertTrue(activity.isRecording)
            assertTrue(activity.hiddenViews.all { it.visibility == View.GONE })
            val path = fragment.outputPath!!
            assertTrue(fragment.isRecording())

            // With a 6 s length, progress after k seconds is k*100/6 with the fraction dropped:
            // 16, 33, 50, 66, 83. The sixth second reaches 100 and ends the recording.
            assertEquals(listOf(16, 33, 50, 66, 83), progressEachSecond(5))
            TestHost.settle(1000) // 100: the end
            // At the natural end the bar is INVISIBLE, not GONE as after an early stop.
            assertEquals(View.INVISIBLE, circleProgressBar.visibility)
            // Recording is only reported as stopped, and the views restored, after this further
            // wait.
            TestHost.settle(1500)
            assertFalse(fragment.isRecording())
            assertFalse(activity.isRecording)
            assertTrue(activity.hiddenViews.all { it.visibility == View.VISIBLE })
            assertEquals(View.VISIBLE, funcShortVideoCountDown.visibility)
            assertTrue(File(path).length() > 0)
            // The thumbnail takes the new video's file URI once it has been written.
            TestHost.waitFor { thumbnailView.tag == Uri.fromFile(File(path)) }
            assertEquals(Uri.fromFile(File(path)), thumbnailView.tag)
        }
    }

    @Test
    fun aSecondTapStopsItEarly() {
        AppPreferences.shortVideoLength = 15
        val fragment = open()
        activity.binding.shutter.performClick()
        // With a 15 s length, each second adds 100/15: 6, then 13.
        assertEquals(listOf(6, 13), progressEachSecond(2))
        activity.binding.shutter.performClick()
        TestHost.settle(300)
        assertFalse(fragment.isRecording())
        // An early stop clears the timer job, so no later tick can move the bar.
        assertEquals(null, fragment.timerJob)
        assertEquals(View.GONE, activity.binding.circleProgressBar.visibility)
        assertTrue(activity.hiddenViews.all { it.visibility == View.VISIBLE })
        assertTrue(File(fragment.outputPath!!).exists())
        // Three seconds later the bar is still gone and recording is still off, so nothing from
        // the stopped run restarts it.
        TestHost.settle(3000)
        assertEquals(View.GONE, activity.binding.circleProgressBar.visibility)
        assertFalse(activity.isRecording)
    }

    @Test
    fun aTapFocusesTheGlViewAndAScrollSetsItsExposure() {
        val fragment = open()
        // The listener is given the fragment through CameraFragmentHost, the same way the screen
        // gives it.
        val gestures = FocusGestureListener(GPUVideoRecorderFragment.CameraFragmentHost(fragment))
        // A tap at (160, 120) sets a focus point on the camera handler and starts the fragment's
        // focus job.
        assertTrue(gestures.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160f, 120f, 0)))
        TestHost.settle(100)
        val handler = fragment.recorder!!.cameraHandler!!
        assertNotNull(handler.focusPoint)
        assertTrue(fragment.isFocusJobActive())
        // With the scale at 1, a positive distanceY of 40 raises exposurePercent above 50, and the
        // handler receives its whole-number part.
        fragment.exposureScale = 1f
        gestures.onScroll(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 160f, 100f, 0), 0f, 40f)
        TestHost.settle(100)
        assertEquals(fragment.exposurePercent.toInt(), handler.exposure)
        assertTrue(fragment.exposurePercent > 50f)
    }
}
