/*
 * Handles Glide's result for a bitmap snapshot request. If the load fails, it calls retryCallback
 * at once. If it succeeds, it puts the bitmap on the snapshot view and fades it in from
 * transparent over 150 ms, then calls retryCallback when the fade ends. Both callbacks return
 * true, which tells Glide the event is handled, so Glide does not apply the result to the target
 * itself.
 */
package app.camera.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torteren.camera.activity.CameraActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SnapshotLoadListener(private val activity: CameraActivity, private val retryCallback: () -> Unit) : RequestListener<Bitmap> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
        retryCallback()
        return true
    }

    override fun onResourceReady(resource: Bitmap?, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // A null resource counts as handled: nothing is shown and retryCallback is not called.
        val bitmap = resource ?: return true
        // The view changes run on the main dispatcher in the activity's lifecycle scope, so they
        // are dropped if the activity is destroyed first.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.binding.snapshot.run {
                // Clears any Y rotation on the view before the new bitmap is shown.
                rotationY = 0f
                // The snapshot overlay swallows touches while it is shown
                setOnTouchListener { _, _ -> true }
                setImageBitmap(bitmap)
                // Alpha is set to 0 before the view becomes visible, so the bitmap appears only
                // through the fade below.
                alpha = 0f
                isVisible = true
            }
            val animator = ObjectAnimator.ofFloat(activity.binding.snapshot, "alpha", 0f, 1f).apply {
                duration = 150
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) = Unit

                    override fun onAnimationEnd(animation: Animator) {
                        retryCallback()
                    }

                    // A cancel is followed by onAnimationEnd, so retryCallback runs once however
                    // the fade stops.
                    override fun onAnimationCancel(animation: Animator) = Unit

                    override fun onAnimationRepeat(animation: Animator) = Unit
                })
            }
            animator.start()
        }
        return true
    }
}
