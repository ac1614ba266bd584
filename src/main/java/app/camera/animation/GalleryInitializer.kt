package app.camera.animation

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.fragment.app.commit
import app.camera.fragment.FragmentFactory
import app.camera.fragment.GalleryDetailFragment
import com.torteren.camera.R
import com.torteren.camera.activity.GalleryActivity
import kotlinx.coroutines.delay

/**
 * Initializes the GalleryActivity by querying MediaStore for all media and
 * adding the gallery detail fragment.
 *
 * Architecture Responsibilities:
 * - Queries MediaStore for images and videos
 * - Creates Arg for GalleryDetailFragment
 * - Delegates Fragment creation to FragmentFactory
 * - Performs the FragmentTransaction to show the UI
 */
internal class GalleryInitializer(private val activity: GalleryActivity) {

    /**
     * Main initialization method. Waits briefly, queries media, and adds the fragment.
     */
    suspend fun init() {
        // This is the same 500 ms wait that ThumbnailLoader uses before querying.
        delay(500)
        val mediaUriList = queryMediaStore()
        // With no media, the list is empty and the fragment is still added.
        val initialPage = if (mediaUriList.isNotEmpty()) mediaUriList[0].toString() else ""
        // Both arguments use Uri.toString(), so initialPage equals the first list entry whenever
        // media exists.
        val uriStringList = mediaUriList.map { it.toString() }
        val arg = GalleryDetailFragment.Arg(initialPage, uriStringList)
        val fragment = FragmentFactory.create(FragmentFactory.FragmentType.GALLERY_DETAIL, arg)
        // replace() takes the photo grid's place in R.id.container under its logTag; Back shows the
        // grid again, and it reads the media store again.
        activity.supportFragmentManager.commit {
            replace(
                R.id.container,
                fragment,
                fragment.fragmentTag()
            )
            addToBackStack(null)
        }
    }

    /**
     * Queries the MediaStore to find all image and video URIs on the device.
     *
     * @return a list of media [Uri]s, ordered by date taken in descending order.
     */
    private fun queryMediaStore(): List<Uri> {
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID)
        val cursor: Cursor? =
            activity.contentResolver.query(
                collection,
                projection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null,
                MediaStore.Files.FileColumns.DATE_TAKEN + " DESC"
            )
        // Rows are copied into a plain list so the cursor can be closed before returning.
        val uriList = mutableListOf<Uri>()
        cursor?.let { c ->
            val columnIndex = c.getColumnIndex(MediaStore.Files.FileColumns._ID)
            // On an empty cursor, isAfterLast is already true, so the loop adds nothing.
            c.moveToFirst()
            while (!c.isAfterLast) {
                val id = c.getLong(columnIndex)
                val uri = ContentUris.withAppendedId(collection, id)
                uriList.add(uri)
                c.moveToNext()
            }
        }
        cursor?.close()
        return uriList
    }
}
