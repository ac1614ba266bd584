package app.camera.animation

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.torteren.camera.activity.CameraActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.camera.fragment.dpi
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * Loads the most recent image or video from MediaStore and displays it as a thumbnail.
 *
 * Architecture Responsibilities:
 * - Queries MediaStore for the newest image/video
 * - Updates binding.thumbnailView on the main dispatcher
 */
internal class ThumbnailLoader(private val activity: CameraActivity) {

    /**
     * Queries MediaStore for the most recent image/video and displays it as a thumbnail.
     * Waits for a brief delay before starting work.
     */
    suspend fun load() {
        // The 500 ms pause happens before any query, so the thumbnail never appears sooner than
        // half a second after load() is called.
        delay(500)
        val collection = MediaStore.Files.getContentUri("external")
        var uri: Uri? = null
        val projection = arrayOf(MediaStore.Files.FileColumns._ID)
        // Only image and video rows are selected, newest DATE_TAKEN first, so the first row is the
        // most recent capture.
        val cursor: Cursor? =
            activity.contentResolver.query(
                collection,
                projection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null,
                MediaStore.Files.FileColumns.DATE_TAKEN + " DESC",
            )
        try {
            // A null cursor or zero rows leaves the thumbnail view unchanged.
            if (cursor != null && cursor.count != 0) {
                val columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
                cursor.moveToFirst()
                val id = cursor.getLong(columnIndex)
                uri = ContentUris.withAppendedId(collection, id)
                // The thumbnail view is updated on the main dispatcher
                withContext(Dispatchers.Main) {
                    val thumbnailView = activity.binding.thumbnailView
                    // The tag may hold either a Uri or a Bitmap, depending on whether this path or
                    // BitmapObserver set it last.
                    thumbnailView.tag = uri
                    Glide.with(thumbnailView)
                        .asBitmap()
                        .load(uri)
                        .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(4.dpi)))
                        .into(thumbnailView)
                }
            }
        } finally {
            // The cursor is closed after the main-dispatcher update finishes, or when it is
            // cancelled.
            cursor?.close()
        }
    }
}
