/*
 * Exercises the settings list in SettingActivity through its dialog rows and its link rows. row()
 * scrolls the list to a position so its holder is bound, open() taps the row and reports which
 * option of the RadioDialogFragment shows selected, pick() taps one option, and options() reads
 * the labels. Tests dismiss every radio dialog before opening the next, so the lookup by tag meets
 * only the new one. Results are read back from AppPreferences, and the link rows from the shadow
 * application's started-activity queue.
 */
package com.torteren.camera

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.recyclerview.widget.RecyclerView
import app.camera.CameraConfig
import app.camera.datastore.AppPreferences
import app.dialog.OnOptionSelectedListener
import app.dialog.RadioDialogFragment
import com.torteren.camera.activity.SettingActivity
import com.torteren.camera.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: SettingActivity

    @Before
    fun setUp() {
        TestHost.clearSettings()
        // The video-quality options depend on these flags; without 4K the list is reversed, as the
        // last quality test shows.
        AppPreferences.rearSupports4K = true
        AppPreferences.frontSupports4K = true
        activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }

    private fun row(position: Int): SettingActivity.ContentViewHolder {
        val list = activity.findViewById<RecyclerView>(R.id.listView)
        list.scrollToPosition(position)
        TestHost.settle(100)
        // The cast fails the test if the position holds a holder of another type, such as a
        // header.
        return list.findViewHolderForAdapterPosition(position) as SettingActivity.ContentViewHolder
    }

    /** Opens a row's dialog; gives it with the index of its selected option. */
    private fun open(position: Int): Pair<RadioDialogFragment, Int> {
        row(position).item.performClick()
        TestHost.settle(100)
        val dialog = activity.supportFragmentManager.findFragmentByTag("RadioButtonDialog") as RadioDialogFragment
        val options = dialog.requireView().findViewById<RecyclerView>(R.id.listView)
        // Gives -1 when no option is selected, and also when more than one is.
        val selected = (0 until options.childCount).singleOrNull { options.getChildAt(it).findViewById<View>(R.id.icon).isSelected } ?: -1
        return dialog to selected
    }

    private fun pick(position: Int, option: Int) {
        val dialog = open(position).first
        dialog.requireView().findViewById<RecyclerView>(R.id.listView).getChildAt(option).findViewById<View>(R.id.container).performClick()
        TestHost.settle(100)
    }

    /**
     * Labels are read in list order; the dialog is opened a second time only so that one can be
     * dismissed.
     */
    private fun options(position: Int) = open(position).first.requireView().findViewById<RecyclerView>(R.id.listView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.content).text.toString() }
    }.also { open(position).first.dismiss() }

    @Test
    fun eachRowOpensWithTheStoredChoiceAndStoresThePick() {
        // row position, option shown as stored at first, option picked, the stored value it gives
        val rows = listOf(
            listOf(1, 0, 2, 2) to { AppPreferences.rearCameraPhotoQuality },
            listOf(2, 1, 3, 3) to { AppPreferences.rearCameraVideoQuality },
            listOf(5, 0, 1, 1) to { AppPreferences.frontCameraPhotoQuality },
            listOf(6, 1, 0, 0) to { AppPreferences.frontCameraVideoQuality },
            listOf(9, 0, 2, 5) to { AppPreferences.timer },
            listOf(10, 1, 2, 30) to { AppPreferences.shortVideoLength },
            listOf(11, 0, 1, CameraSelector.LENS_FACING_FRONT) to { AppPreferences.defaultCamera },
            listOf(12, 0, 2, 2) to { AppPreferences.zoom },
            listOf(13, 2, 1, ImageCapture.FLASH_MODE_ON) to { AppPreferences.flash },
        )
        for ((values, stored) in rows) {
            val (position, first, picked, value) = values
            assertEquals("row $position", first, open(position).second)
            // The dialog opened for reading is dismissed so that pick() opens and taps a fresh
            // one.
            activity.supportFragmentManager.fragments.forEach { (it as? RadioDialogFragment)?.dismiss() }
            pick(position, picked)
            assertEquals("row $position", value, stored())
            assertEquals("row $position", picked, open(position).second)
            activity.supportFragmentManager.fragments.forEach { (it as? RadioDialogFragment)?.dismiss() }
        }
        // Picking the front lens in row 11 also sets CameraConfig's process-wide selector and
        // facing. The selector is set back to the rear camera because that state outlives this
        // test.
        assertEquals(CameraSelector.DEFAULT_FRONT_CAMERA, CameraConfig.cameraSelector)
        assertEquals(CameraSelector.LENS_FACING_FRONT, CameraConfig.settings.facing)
        CameraConfig.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    }

    @Test
    fun unknownStoredValuesPreselectTheirFallbacks() {
        AppPreferences.flash = 7
        AppPreferences.rearCameraPhotoQuality = 9
        AppPreferences.rearCameraVideoQuality = 9
        AppPreferences.timer = 4
        AppPreferences.shortVideoLength = 20
        // Positions 13, 1, 2, 9 and 10 are paired with the values set above. A flash value of 7
        // preselects option 2, quality 9 preselects 0 for photo and 1 for video, a timer of 4
        // preselects 0, and a length of 20 preselects 0.
        assertEquals(listOf(2, 0, 1, 0, 0), listOf(13, 1, 2, 9, 10).map { open(it).second.also { _ ->
            activity.supportFragmentManager.fragments.forEach { f -> (f as? RadioDialogFragment)?.dismiss() }
        } })
    }

    @Test
    fun outOfRangePicksStoreTheFallbacks() {
        for (position in listOf(10, 13)) {
            val dialog = open(position).first
            // The private listener is reached by reflection so that index 5, which no row offers,
            // can be delivered as a pick.
            val listener = RadioDialogFragment::class.java.getDeclaredField("listener").apply { isAccessible = true }
            (listener.get(dialog) as OnOptionSelectedListener).onOptionSelected(5)
        }
        // The short-video row stores its fallback of 15 under timerShortVideo, and the flash row
        // falls back to FLASH_MODE_AUTO.
        assertEquals(15, AppPreferences.timerShortVideo)
        assertEquals(ImageCapture.FLASH_MODE_AUTO, AppPreferences.flash)
    }

    @Test
    fun videoQualitiesAreReversedForALensWithout4kAndStillMapToTheirCodes() {
        AppPreferences.rearSupports4K = false
        // Without 4K the labels run upward, and each index i maps to code 3 - i. The stored
        // default of 1 therefore shows at index 2, and picking index 0, 480p, stores 3.
        assertEquals(listOf("480p", "720p", "1080p", "4K"), options(2))
        assertEquals(2, open(2).second)
        activity.supportFragmentManager.fragments.forEach { (it as? RadioDialogFragment)?.dismiss() }
        pick(2, 0)
        assertEquals(3, AppPreferences.rearCameraVideoQuality)
    }

    @Test
    fun versionStoreFeedbackShareAndTermsRows() {
        // The version row shows the version name prefixed with v, and the feedback row has no
        // subtext.
        assertEquals("v1.0.0", row(16).subContentView.text)
        assertEquals(View.GONE, row(17).subContentView.visibility)
        val store = "https://play.google.com/store/apps/details?id=com.torteren.camera&referrer=utm_source%3Dsettings"
        // Rows 16 and 18 both open a chooser around the same store link, which carries a settings
        // referrer.
        for (position in listOf(16, 18)) {
            row(position).item.performClick()
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(store, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
        }

        row(17).item.performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("com.google.android.gm", mail.`package`)
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // without Gmail, any app that sends text takes it
        val mailApp = android.content.ComponentName("mail.app", "mail.app.Send")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp, android.content.IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        // With activity checking on, a started intent that nothing resolves makes startActivity
        // fail. The app therefore has to pick a mail intent with no package, which the registered
        // text/plain sender answers.
        shadowOf(app).checkActivities(true)
        row(17).item.performClick()
        shadowOf(app).checkActivities(false)
        assertEquals(null, shadowOf(app).nextStartedActivity.`package`)

        row(19).item.performClick()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share row sends the store link as plain text inside a chooser.
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT))

        // The terms and privacy rows open WebViewActivity, passing the page's URL in extra_url.
        for ((position, page) in listOf(20 to "terms_of_service.html", 21 to "privacy_policy.html")) {
            row(position).item.performClick()
            val web = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, web.component!!.className)
            assertTrue(web.getStringExtra("extra_url")!!.endsWith("/$page"))
        }

        // The toolbar's home item finishes the screen.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
