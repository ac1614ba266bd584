// The app's start as a device would run it, under Robolectric with the stand-ins installed (the
// cameras, the video encoders and the media provider) and the permissions a user grants: the
// manifest's launcher activity starts (or the activity given), each activity the app starts next
// is started in turn, and a PNG of each screen is written to target/screens. The taps given are
// tapped in order: a view id, or else the text of a shown view (a mode tab such as Video).
//   mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dtaps=startButton,...] [-Dactivity=<class>]
package host

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val out = File("target/screens")
    private var step = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        CameraDevices.install(app)
        VideoEncoders.install()
        MediaStoreProvider.install()
        // PixelCopy draws in software: its hardware path reads the frame from an ImageReader, which
        // the cameras' stand-in replaces, so a mode change's snapshot of the preview would fail.
        System.setProperty("robolectric.pixelCopyRenderMode", "software")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        out.deleteRecursively()
        out.mkdirs()
        val taps = System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }.toMutableList()
        var intent: Intent? = System.getProperty("activity")?.takeIf { it.isNotBlank() }?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent?.component != null) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            screenshot(activity)
            var next = shadowOf(app).nextStartedActivity
            while (next == null && taps.isNotEmpty()) {
                tap(activity, taps.removeAt(0))
                settle()
                screenshot(activity)
                next = shadowOf(app).nextStartedActivity
            }
            intent = next
        }
    }

    /** Runs what the app has posted, giving its background threads time to finish. */
    private fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(60)
    }

    private fun windows(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun tap(activity: Activity, name: String) {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        val roots = windows(activity).reversed()
        val view = roots.firstNotNullOfOrNull { it.findViewById<View>(id) }
            ?: roots.flatMap { root -> ArrayList<View>().also { root.findViewsWithText(it, name, View.FIND_VIEWS_WITH_TEXT) } }
                .firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == name }
            ?: error("no view with id or text $name on ${activity.javaClass.simpleName}")
        view.performClick()
    }

    private fun screenshot(activity: Activity) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows(activity).forEach { it.draw(canvas) }
        File(out, "%02d-%s.png".format(step++, activity.javaClass.simpleName)).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
