/*
 * Plays a reveal animation for a freshly loaded bitmap on the activity's previewOverlay. The view
 * fades in over 150 ms, then flips about its vertical axis while shrinking to 0.6 of its size over
 * 300 ms. Glide calls the listener, and the animation is built in a main-dispatcher coroutine on
 * the activity's lifecycleScope. The two callbacks let callers react at the midpoint and at the
 * end. The ready path returns true as well, so Glide does not pass the bitmap on to its target,
 * and the overlay shows only what this class sets.
 */
package app.camera.animation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import app.camera.CameraConfig
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torteren.camera.activity.CameraActivity
import androidx.camera.core.CameraSelector
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Glide listener that plays the preview animation on previewOverlay. It calls onFadedIn after the
 * fade-in and onFinished after the whole sequence.
 */
class ImageLoadListener(
    private val activity: CameraActivity,
    private val onFinished: () -> Unit,
    private val onFadedIn: () -> Unit
) : RequestListener<Bitmap> {

    @SuppressLint("ClickableViewAccessibility")
    override fun onResourceReady(
        resource: Bitmap?,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // A null bitmap skips the animation and neither callback runs, yet true is still returned.
        return resource
            ?.let { bitmap ->
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    // The overlay is reset before each run. rotationY goes back to 0 so an earlier
                    // flip does not carry over, alpha goes to 0 so the fade starts hidden, and the
                    // touch listener consumes every touch on the overlay.
                    activity.binding.previewOverlay.apply {
                        rotationY = 0f
                        setOnTouchListener { _, _ -> true }
                        setImageBitmap(bitmap)
                        alpha = 0f
                        visibility = View.VISIBLE
                    }

                    // 先淡入，再同時翻轉與縮小
                    AnimatorSet().apply {
                        // The fade and the inner set run one after the other, about 450 ms in all
                        // (150 + 300).
                        playSequentially(
                            ObjectAnimator.ofFloat(
                                activity.binding.previewOverlay,
                                "alpha",
                                0f,
                                1f
                            ).apply {
                                duration = 150L

                                // onFadedIn runs when the fade-in ends or is cancelled, before
                                // the flip starts.
                                addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationRepeat(animation: Animator) = Unit

                                    override fun onAnimationEnd(animation: Animator) =
                                        onFadedIn()

                                    override fun onAnimationCancel(animation: Animator) =
                                        onFadedIn()

                                    override fun onAnimationStart(animation: Animator) =
                                        Unit
                                })
                            },
                            AnimatorSet().apply {
                                // Setting the duration on the set applies 300 ms to each child, so
                                // the rotation and the scale run side by side for the same time.
                                duration = 300L
                                playTogether(
                                    ObjectAnimator.ofFloat(
                                        activity.binding.previewOverlay,
                                        "rotationY",
                                        0f,
                                        when (CameraConfig.facing) {
                                            // The flip direction depends on CameraConfig.facing:
                                            // +180 degrees for the front camera, -180 otherwise.
                                            CameraSelector.DEFAULT_FRONT_CAMERA -> 180f
                                            else -> -180f
                                        }
                                    ).apply {
                                        interpolator = RotationInterpolator()
                                    },
                                    ObjectAnimator.ofFloat(
                                        activity.binding.previewOverlay,
                                        ScaleProperty(
                                            Float::class.java,
                                            "scale"
                                        ),
                                        1f,
                                        .6f
                                    ).apply {
                                        interpolator = ScaleInterpolator()
                                    }
                                )
                            }
                        )

                        // onFinished runs when the whole sequence ends or is cancelled.
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) =
                                Unit

                            override fun onAnimationEnd(animation: Animator) =
                                onFinished()

                            override fun onAnimationCancel(animation: Animator) =
                                onFinished()

                            override fun onAnimationStart(animation: Animator) =
                                Unit
                        })

                        // start is called inside the coroutine, so the animation begins on the
                        // main dispatcher after the overlay setup above.
                        start()
                    }
                }

                // The method returns without waiting for the animation.
                true
            } ?: true
    }

    /**
     * Returning true keeps Glide from passing the failure on to the target. Only onFinished reacts.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        // onFadedIn is never called on failure; onFinished runs at once, inside this call.
        onFinished()
        return true
    }
}
