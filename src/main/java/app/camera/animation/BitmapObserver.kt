package app.camera.animation

import android.graphics.Bitmap
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.torteren.camera.activity.CameraActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.camera.fragment.dpi
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * Observes a Bitmap and shows it in the thumbnail view.
 *
 * This follows the same pattern as [UriObserver].
 *
 * Architecture Responsibilities:
 * - Launches on the activity's lifecycleScope with the main dispatcher
 * - Sets the tag of binding.thumbnailView and loads the bitmap into it
 */
internal class BitmapObserver<T>(private val activity: CameraActivity) : Observer<T> {
    override fun onChanged(value: T) {
        // Observed values must be Bitmap; any other type fails this cast.
        val bitmap = value as Bitmap
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val thumbnailView = activity.binding.thumbnailView
            // The tag here holds the Bitmap itself, while the other paths store a Uri.
            thumbnailView.tag = bitmap
            // These are the same transforms as the Uri paths, so a bitmap thumbnail looks like one
            // loaded from MediaStore.
            Glide.with(thumbnailView).asBitmap().load(bitmap)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(4.dpi)))
                .into(thumbnailView)
        }
    }
}
