package app.camera.animation

import android.net.Uri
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
 * Observes changes to the media URI and shows the new URI in the thumbnail view.
 *
 * Architecture Responsibilities:
 * - Launches on the activity's lifecycleScope with the main dispatcher
 * - Sets the tag of binding.thumbnailView and loads the URI into it
 */
internal class UriObserver<T>(private val activity: CameraActivity) : Observer<T> {
    override fun onChanged(value: T) {
        // Observed values must be Uri; any other type fails this cast.
        val uri = value as Uri
        // Each change launches its own coroutine, and Glide replaces the earlier request on the
        // same view.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val thumbnailView = activity.binding.thumbnailView
            thumbnailView.tag = uri
            Glide.with(thumbnailView)
                .asBitmap()
                .load(uri)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(4.dpi)))
                .into(thumbnailView)
        }
    }
}
