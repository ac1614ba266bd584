/*
 * Checks that the web page screen loads the address it was launched with, with JavaScript and DOM
 * storage on and an up arrow, keeps a single fragment through a rotation, and finishes on up.
 */
package com.torteren.camera

import android.webkit.WebView
import com.torteren.camera.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @Test
    fun showsTheUrlItWasLaunchedWithAndGoesBackOnUp() {
        val app = RuntimeEnvironment.getApplication()
        WebViewActivity.launch(app, "https://legal.example/page.html")
        // launch only starts an intent, which the test takes back from the shadow so that the
        // activity is built with its extras.
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        val activity = controller.get()

        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://legal.example/page.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(activity.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)

        // a rotation keeps the one page
        val rotated = controller.recreate().get()
        // An activity that added its fragment again on every creation would hold two fragments
        // after recreate.
        assertEquals(1, rotated.supportFragmentManager.fragments.size)

        rotated.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(rotated.isFinishing)
    }
}
