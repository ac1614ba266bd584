/*
 * Drives the gallery screen in a Robolectric runtime against real files that the tests write into
 * the public DCIM/Camera folder, which the installed MediaStoreProvider lets content queries find.
 * Each test first writes media with media() or photo(). It then calls open(), which builds
 * GalleryActivity and waits until a GalleryDetailFragment exists, and finally taps views in that
 * fragment, its child dialogs or the grid behind it. Every test starts from cleared settings, a
 * UTC default zone and a rating-prompt counter that keeps the prompt off. tearDown restores the
 * zone and resets Glide so later tests do not see this class's state.
 */
package com.torteren.camera

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.camera.datastore.AppPreferences
import app.camera.fragment.GalleryDetailFragment
import app.camera.fragment.GalleryOverallFragment
import app.dialog.GalleryDeleteDialog
import app.dialog.RatingDialog
import com.google.android.exoplayer2.Player
import com.google.gson.Gson
import com.torteren.camera.activity.GalleryActivity
import host.MediaStoreProvider
import java.io.File
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    /**
     * The Robolectric application, used for its content resolver and, through its shadow, to read
     * the intents the screens started.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when the class is constructed, before setUp switches the default to UTC, so
     * tearDown can put the host's zone back.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Every file the tests create lives here, and uriOf finds them again by their path under this
     * folder.
     */
    private val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")

    @Before
    fun setUp() {
        TestHost.clearSettings()
        // With UTC, date strings that carry a Z suffix or no zone at all come out in the titles
        // with the digits they were written with; for example, the clip's registered time
        // 080910.000Z is expected as 08:09:10.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // Both uriOf and the gallery query the media store, so the provider is installed before
        // any file is written or read.
        MediaStoreProvider.install()
        AppPreferences.versionInstalledCount = 1 // the next opening is the 2nd: no rating prompt
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the platform's day is today's
        // photo() and media() open output streams straight into this folder, and a
        // FileOutputStream does not create missing parent directories.
        folder.mkdirs()
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        TestHost.resetGlide()
    }

    /**
     * The modification time is set last because saveAttributes rewrites the JPEG, which would
     * otherwise stamp it with the current time and break the newest-first order that the tests
     * rely on.
     */
    private fun photo(name: String, modified: Long, exifDate: String? = null) = File(folder, name).apply {
        outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        exifDate?.let { ExifInterface(this).apply { setAttribute(ExifInterface.TAG_DATETIME, it); saveAttributes() } }
        setLastModified(modified)
    }

    /** A photo with an EXIF date, a newer one without, and a video newest of all. */
    private fun media(): List<File> {
        val now = System.currentTimeMillis()
        // Ages are set through modification times: the EXIF-dated photo is two hours old
        // (7,200,000 ms), the plain one is one hour old, and the clip is newest. Newest first,
        // that gives the clip, new.jpg, old.jpg, which is the order returned here and the order
        // the browse test expects from picsUri.
        val old = photo("old.jpg", now - 7_200_000, "2024:05:06 07:08:09")
        val new = photo("new.jpg", now - 3_600_000)
        val clip = File(folder, "clip.mp4").apply {
            // The clip's bytes come from a test resource; if the resource is absent, the !! fails
            // the test at once instead of leaving an empty video.
            writeBytes(GalleryTest::class.java.getResourceAsStream("/media/clip.mp4")!!.readBytes())
            setLastModified(now)
        }
        return listOf(clip, new, old)
    }

    private fun uriOf(file: File): Uri {
        return app.contentResolver.query(
            MediaStore.Files.getContentUri("external"), arrayOf("_id"), "_data = ?", arrayOf(file.path), null
        )!!.use { it.moveToFirst(); Uri.parse("content://media/external/file/${it.getLong(0)}") }
    }

    /**
     * Gives the activity, plus the newest detail fragment or null. showsTheNoImageTextWithoutMedia
     * shows that the wait still ends with an empty store, because a detail fragment is added even
     * when there is nothing to show.
     */
    private fun open(): Pair<GalleryActivity, GalleryDetailFragment?> {
        val activity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // the media store is read on a background thread, half a second after the start
        TestHost.waitFor { detail(activity) != null }
        // The wait only proves that the fragment exists; this extra time lets its pager and first
        // page bind before the tests read their views.
        TestHost.settle(300)
        return activity to detail(activity)
    }

    /**
     * lastOrNull picks the fragment added most recently, which matters once onGalleryResult has
     * stacked a second detail page on the first.
     */
    private fun detail(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<GalleryDetailFragment>().lastOrNull()

    private fun pager(fragment: GalleryDetailFragment) = fragment.requireView().findViewById<ViewPager2>(R.id.viewPager)

    private fun text(fragment: GalleryDetailFragment, id: Int) = fragment.requireView().findViewById<TextView>(id)

    /** Taps delete on the page shown, then the dialog's OK or cancel. */
    private fun delete(fragment: GalleryDetailFragment, confirm: Boolean) {
        // The tap opens GalleryDeleteDialog as a child of the detail fragment, so the lookup below
        // uses childFragmentManager and not the activity's manager.
        fragment.requireView().findViewById<View>(R.id.funcDelete).performClick()
        TestHost.settle(100)
        // The cast fails the test if no dialog was shown under that tag.
        val dialog = fragment.childFragmentManager.findFragmentByTag("GalleryDeleteDialog") as GalleryDeleteDialog
        dialog.requireView().findViewById<View>(if (confirm) R.id.ok else R.id.cancel).performClick()
        TestHost.settle(100)
    }

    @Test
    fun browsesEveryItemNewestFirstWithDateTitles() {
        val files = media()
        // Robolectric's retriever only reports metadata that was registered for a data source, so
        // the clip's date is registered under the same content URI the gallery passes to it.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, uriOf(files[0])), MediaMetadataRetriever.METADATA_KEY_DATE, "20240607T080910.000Z"
        )
        val fragment = open().second!!
        // The pager's list follows media() order: the clip first, then new.jpg, then old.jpg.
        assertEquals(files.map { uriOf(it).toString() }, fragment.picsUri)
        assertEquals(3, pager(fragment).adapter!!.itemCount)
        assertEquals(View.GONE, text(fragment, R.id.noImageContent).visibility)

        val titles = (0..2).map { page ->
            pager(fragment).setCurrentItem(page, false)
            TestHost.settle(200)
            text(fragment, R.id.titleText).text.toString() to
                text(fragment, R.id.titleSubtext).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        }
        // The clip's title is its registered date split into day and time, and old.jpg's comes
        // from its EXIF DateTime. new.jpg has no date, so it falls back to the "Album" title with
        // the subtitle hidden, which is recorded here as null.
        assertEquals(listOf("2024/06/07" to "08:09:10", "Album" to null, "2024/05/06" to "07:08:09"), titles)
    }

    @Test
    fun showsTheNoImageTextWithoutMedia() {
        // With no media, the pager has no pages and the no-image text shows in their place.
        val fragment = open().second!!
        assertEquals(View.VISIBLE, text(fragment, R.id.noImageContent).visibility)
    }

    @Test
    fun parsesBothDateForms() {
        // The fragment is never attached, which shows that parseDate needs no view or context.
        val fragment = GalleryDetailFragment()
        // The compact yyyyMMdd'T'HHmmss form splits into a slashed date and a time. A
        // space-separated date becomes day, short month name and year with an empty time, and text
        // that fits neither gives two empty strings instead of throwing.
        assertEquals("2024/05/06" to "07:08:09", fragment.parseDate("20240506T070809"))
        assertEquals("06 May 2024" to "", fragment.parseDate("2024 05 06"))
        assertEquals("" to "", fragment.parseDate("yesterday"))
    }

    @Test
    fun videoPagePlaysPausesAndMutes() {
        media()
        val (activity, opened) = open()
        val fragment = opened!!
        // The duration text is only filled in once the player has prepared the clip.
        TestHost.waitFor { fragment.videoPlayer?.isPrepared == true }
        val view = fragment.requireView()
        val player = fragment.videoPlayer!!.player
        assertEquals(View.VISIBLE, text(fragment, R.id.timeTotal).visibility)
        // The total time is the resource clip's length in mm:ss form.
        assertEquals("00:02", text(fragment, R.id.timeTotal).text.toString())

        // the icon shows playing (2) or paused (1), and a tap turns it over
        val play = view.findViewById<android.widget.ImageView>(R.id.funcPlay)
        // Two rounds check both directions whatever state the player starts in: each tap flips
        // playWhenReady to the opposite of the icon's previous state and moves the icon level
        // between 1 and 2.
        repeat(2) {
            val paused = play.drawable.level == 1
            play.performClick()
            assertEquals(paused, player.playWhenReady)
            assertEquals(if (paused) 2 else 1, play.drawable.level)
        }

        view.findViewById<View>(R.id.funcMute).performClick()
        // Mute sets the player's volume to exactly zero and moves the mute icon to level 2.
        assertEquals(0f, player.volume)
        assertEquals(2, view.findViewById<android.widget.ImageView>(R.id.funcMute).drawable.level)

        // back from another page on the back stack, the video is ready to play again
        activity.onGalleryResult(fragment.picsUri[1], fragment.picsUri)
        TestHost.settle(300)
        activity.onBackPressed()
        val ready = { fragment.videoPlayer?.player?.playbackState == Player.STATE_READY }
        TestHost.waitFor(ready)
        play.performClick()
        // ready() is evaluated again after the tap, so this checks the state the tap left behind.
        assertTrue(ready() && fragment.videoPlayer!!.player.playWhenReady)
    }

    @Test
    fun sharesDeletesAfterConfirmingAndTogglesFullScreenAndRanking() {
        val files = media()
        val (activity, fragment) = open()
        val view = fragment!!.requireView()
        // Page 1 is new.jpg, the page that the share and delete steps below act on.
        pager(fragment).setCurrentItem(1, false)
        TestHost.settle(200)

        view.findViewById<View>(R.id.funcShare).performClick()
        // The share goes out as a chooser, so the real send intent is read from its EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(uriOf(files[1]), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("image/jpeg", share.type)

        // Cancel leaves both the file and the page. OK deletes the file and drops its URI, leaving
        // the clip and old.jpg in their earlier order.
        delete(fragment, confirm = false)
        assertTrue(files[1].exists())
        assertEquals(3, pager(fragment).adapter!!.itemCount)
        delete(fragment, confirm = true)
        assertFalse(files[1].exists())
        assertEquals(2, pager(fragment).adapter!!.itemCount)
        assertEquals(listOf(files[0], files[2]).map { uriOf(it).toString() }, fragment.picsUri)

        // Full screen hides the title and bottom bars together, and a second tap shows both again.
        val bars = listOf(R.id.titleLayout, R.id.bottomLayout).map { view.findViewById<View>(it) }
        view.findViewById<View>(R.id.funcFullScreen).performClick()
        assertTrue(bars.all { it.visibility == View.GONE })
        view.findViewById<View>(R.id.funcFullScreen).performClick()
        assertTrue(bars.all { it.visibility == View.VISIBLE })

        val ranking = view.findViewById<View>(R.id.funcRanking)
        // The ranking button starts unselected and a single tap selects it.
        assertFalse(ranking.isSelected)
        ranking.performClick()
        assertTrue(ranking.isSelected)
        activity.finish()
    }

    /**
     * The prompt counts as shown while a fragment tagged RatingDialog exists on the activity.
     */
    private fun ratingShown(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentByTag("RatingDialog") != null

    @Test
    fun ratingPromptOnSquareOpeningsAtMostThreeTimesADay() {
        // With the counter at 0, the four openings are the 1st to 4th. Only the square ones, 1 and
        // 4, show the prompt, and each showing adds one timestamp, which gives two.
        AppPreferences.versionInstalledCount = 0
        val shown = (1..4).map { ratingShown(open().first) }
        assertEquals(listOf(true, false, false, true), shown)
        assertEquals(2, RatingDialog.loadHistory().timestamps.size)

        val today = System.currentTimeMillis()
        // Three showings already today reach the daily cap, so the 9th opening (counter 8),
        // although square, shows nothing.
        AppPreferences.rateStarHistory = Gson().toJson(RatingDialog.RatingHistory(mutableListOf(today, today, today)))
        AppPreferences.versionInstalledCount = 8
        assertFalse(ratingShown(open().first))

        // The history is emptied so that only the cancel flag keeps the 16th opening, a square,
        // from showing the prompt.
        AppPreferences.rateStarHistory = ""
        AppPreferences.versionInstalledCount = 15
        AppPreferences.cancelRating = true
        assertFalse(ratingShown(open().first))
    }

    @Test
    fun fiveStarsOpenTheStorePageFewerTheFeedbackMailAndCancelStopsPrompts() {
        // The first opening shows the prompt. Its button, pressed without touching the stars,
        // opens the store app on the app's own id.
        AppPreferences.versionInstalledCount = 0
        val activity = open().first
        var dialog = activity.supportFragmentManager.findFragmentByTag("RatingDialog") as RatingDialog
        dialog.requireView().findViewById<View>(R.id.dialogButton).performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertTrue(store.data.toString().contains("id=com.torteren.camera"))

        dialog = RatingDialog().also { it.show(activity.supportFragmentManager, "RatingDialog") }
        TestHost.settle(100)
        // Three stars turn the button into the feedback action, which sends a mail intent instead
        // of opening the store.
        dialog.requireView().findViewById<View>(R.id.ivStar3).performClick()
        assertEquals(activity.getString(R.string.rate_feedback), dialog.requireView().findViewById<TextView>(R.id.dialogButton).text)
        dialog.requireView().findViewById<View>(R.id.dialogButton).performClick()
        assertEquals(Intent.ACTION_SEND, shadowOf(app).nextStartedActivity.action)

        // the history keeps the three latest showings, oldest first
        AppPreferences.rateStarHistory = Gson().toJson(RatingDialog.RatingHistory(mutableListOf(1L, 2L, 3L)))
        dialog = RatingDialog().also { it.show(activity.supportFragmentManager, "RatingDialog") }
        TestHost.settle(100)
        assertEquals(listOf(2L, 3L), RatingDialog.loadHistory().timestamps.dropLast(1))
        // Cancelling the dialog, not dismissing it, is what sets the flag that stops later
        // prompts.
        dialog.dialog!!.cancel()
        TestHost.settle(100)
        assertTrue(AppPreferences.cancelRating)
    }

    @Test
    fun photoGridUnderTheDetailShowsWhatADeleteLeftAndHandsATappedPhotoToIt() {
        // Four files: the clip, new.jpg, old.jpg, and third.jpg, which is three hours old and has
        // no EXIF date.
        val files = media() + photo("third.jpg", System.currentTimeMillis() - 10_800_000)
        val (activity, detail) = open()
        pager(detail!!).setCurrentItem(1, false)
        TestHost.settle(200)
        // This deletes new.jpg, the page at index 1.
        delete(detail, confirm = true)
        activity.onBackPressed()
        // Back leaves the detail page for the grid fragment beneath it, which then has to reflect
        // the delete.
        TestHost.settle(1000)
        assertNull(detail(activity))
        val grid = activity.supportFragmentManager.fragments.filterIsInstance<GalleryOverallFragment>().single()
        val cells = grid.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Only the two remaining photos are cells: the clip is not listed, and the deleted new.jpg
        // is gone.
        assertEquals(2, cells.adapter!!.itemCount)
        assertEquals(3, (cells.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)

        // Cell 1 is old.jpg. The grid orders by date taken, so old.jpg's EXIF date puts it after
        // third.jpg, even though its file was modified an hour later.
        cells.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestHost.settle(500)
        val fragment = detail(activity)!!
        val photos = listOf(files[3], files[2]) // old.jpg was taken in 2024 (EXIF)
            .map { Uri.parse("content://media/external/images/media/" + uriOf(it).lastPathSegment).toString() }
        assertEquals(photos, fragment.picsUri)
        // The detail page opens on the tapped photo, at the same index it had in the grid.
        assertEquals(1, pager(fragment).currentItem)
        assertNotNull(fragment.requireView())
    }
}
