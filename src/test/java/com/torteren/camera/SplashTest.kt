/*
 * Launches the app through its launcher intent and checks the splash screen's consent flow and
 * first-launch probes. Whether the consent dialog replaces the plain start button depends on the
 * default locale and the SIM operator. setUp fixes a US locale and an operator outside that
 * region, so each test changes one of them to see the dialog. Results are read from
 * AppPreferences, from AppConfig and from the shadow application's queue of started activities.
 * The last two tests cover the camera and codec probe and the DataStore file behind the
 * preferences.
 */
package com.torteren.camera

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.flow.first
import androidx.recyclerview.widget.RecyclerView
import app.camera.CameraConfig
import app.camera.datastore.AppPreferences
import app.camera.remote.AppConfig
import app.dialog.GdprDialogFragment
import com.google.gson.Gson
import com.torteren.camera.activity.CameraActivity
import com.torteren.camera.activity.SplashActivity
import com.torteren.camera.activity.WebViewActivity
import host.CameraDevices
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Saved when the class is constructed so tearDown can restore it after setUp and the tests
     * change the default.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        TestHost.clearSettings()
        Locale.setDefault(Locale.US)
        // The country code is the operator string's first three digits; the first test expects 310
        // in AppConfig.mcc.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimOperator("310260")
    }

    @After
    fun tearDown() = Locale.setDefault(locale)

    private fun launch(): ActivityController<SplashActivity> {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Checking the launcher's component proves the manifest makes the splash the entry point.
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
    }

    /**
     * Each call takes the next intent from the queue, and gives null when nothing more was
     * started.
     */
    private fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun startOutsideGdprRegionRecordsConsentAndOpensCamera() {
        // the platform answers the id under Settings.System too
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f9a")
        val splash = launch().get()
        assertEquals(View.VISIBLE, splash.binding.description.visibility)
        // The start button stores consent, starts CameraActivity and finishes the splash.
        splash.binding.startButton.performClick()

        assertTrue(AppPreferences.gdprChecked)
        assertEquals(CameraActivity::class.java.name, startedActivity()!!.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals("310", AppConfig.mcc)
        assertEquals("a", AppConfig.androidId)
        assertEquals("1.0.0", AppConfig.versionName)
    }

    @Test
    fun hintLinksOpenTheTermsAndPrivacyPages() {
        val description = launch().get().binding.description
        val text = description.text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(listOf("End User License Agreement", "Privacy Policy"),
            links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        // Each span's onClick starts one activity, read in the same order as the spans.
        val urls = links.map {
            it.onClick(description)
            startedActivity()!!.getStringExtra("extra_url")!!
        }
        assertTrue(urls[0].endsWith("terms_of_service.html") && urls[1].endsWith("privacy_policy.html"))
    }

    private fun gdprDialog(splash: SplashActivity) =
        splash.supportFragmentManager.findFragmentByTag("GdprDialog") as GdprDialogFragment

    @Test
    fun gdprLocaleShowsTheDialogWhoseButtonConsents() {
        // Under this locale the start button is hidden and the dialog offers two pages of content.
        Locale.setDefault(Locale.GERMANY)
        val splash = launch().get()
        assertEquals(View.GONE, splash.binding.startButton.visibility)
        val dialog = gdprDialog(splash)
        assertEquals(2, dialog.requireView().findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.contentViewPager).adapter!!.itemCount)
        dialog.requireView().findViewById<View>(R.id.button).performClick()

        assertTrue(AppPreferences.gdprChecked)
        assertEquals(CameraActivity::class.java.name, startedActivity()!!.component!!.className)
    }

    @Test
    fun gdprSimMccShowsTheDialogAndBackClosesTheApp() {
        // The locale stays US here, so the operator alone brings up the dialog.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimOperator("26201")
        val splash = launch().get()
        val dialog = gdprDialog(splash).dialog!!
        // Both the down and the up event are sent, so the dialog sees a complete Back press.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

        assertTrue(splash.isFinishing)
        assertFalse(AppPreferences.gdprChecked)
        // Back closes the app without storing consent or starting the camera.
        assertEquals(null, startedActivity())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text laid out as a device would, to tap the link
    fun gdprContentLinkOpensTheTermsPage() {
        Locale.setDefault(Locale.FRANCE)
        val dialog = gdprDialog(launch().get())
        TestHost.settle(200)
        val pages = dialog.requireView().findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.contentViewPager)
        // The ViewPager2's only child is its inner RecyclerView, and that list's first child is
        // the first page's text.
        val content = (pages.getChildAt(0) as RecyclerView).getChildAt(0) as android.widget.TextView
        val text = content.text as Spanned
        val link = text.getSpans(0, text.length, android.text.style.URLSpan::class.java).single()
        val offset = text.getSpanStart(link)
        val layout = content.layout
        val line = layout.getLineForOffset(offset)
        // The touch point lies one pixel inside the link's first character and halfway down its
        // line. Padding is added because layout coordinates start inside the padding.
        val x = layout.getPrimaryHorizontal(offset) + 1 + content.totalPaddingLeft
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + content.totalPaddingTop
        // A down and an up at the same point make a tap that the TextView's link handling turns
        // into a click on the URLSpan.
        content.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        content.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0))

        assertEquals(WebViewActivity::class.java.name, startedActivity()!!.component!!.className)
    }

    @Test
    fun recordedConsentGoesStraightToTheCamera() {
        // Consent already stored skips the button and starts the camera at once.
        AppPreferences.consentGiven = true
        val splash = launch().get()
        assertEquals(View.GONE, splash.binding.startButton.visibility)
        assertEquals(CameraActivity::class.java.name, startedActivity()!!.component!!.className)
    }

    @Test
    fun firstLaunchProbeWritesTheReportsAndFlags() {
        // One AVC encoder that accepts 3840x2160 is added to the codec list, and the probe is
        // expected to mark 4K support for both lenses.
        CameraDevices.install(app)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160)).build()
            ).build()
        )
        launch()

        assertTrue(AppPreferences.screenSizeSaved)
        assertEquals(RuntimeEnvironment.getApplication().resources.displayMetrics.widthPixels, AppPreferences.screenWidth)
        assertTrue(AppPreferences.codecChecked)
        assertTrue(AppPreferences.rearSupports60Fps && AppPreferences.frontSupports60Fps)
        assertTrue(AppPreferences.rearSupports4K && AppPreferences.frontSupports4K)
        // Four reports are expected, front and rear for both image and video. Each carries its
        // use, its lens-facing constant and the installed sizes, compared as sets so order does
        // not matter.
        for (lens in listOf("front", "rear")) for (use in listOf("image", "video")) {
            val report = Gson().fromJson(File(app.filesDir, "camera_${lens}_${use}_resolution.json").readText(), CameraConfig.ResolutionReport::class.java)
            assertEquals(use, report.type)
            assertEquals(if (lens == "front") CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK, report.lensFacing)
            assertEquals(CameraDevices.sizes.map { CameraConfig.Resolution(it.width, it.height) }.toSet(), report.sizes.toSet())
        }
    }

    @Test
    fun preferencesAreKeptInTheDataStoreFile() {
        AppPreferences.zoom = 2
        AppPreferences.consentGiven = true
        // as the next process would read them
        val copy = TestHost.settingsFile().copyTo(File(app.cacheDir, "restart.preferences_pb"), overwrite = true)
        val stored = runBlocking { PreferenceDataStoreFactory.create { copy }.data.first() }
        assertEquals(2, stored[intPreferencesKey("zoom")])
        // consentGiven is stored under the key gdprChecked.
        assertEquals(true, stored[booleanPreferencesKey("gdprChecked")])
        assertNotNull(AppPreferences.ranking.getSync<Boolean>())
    }
}
