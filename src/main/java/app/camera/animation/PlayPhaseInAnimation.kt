/*
 * Fades the activity's snapshot overlay from opaque to transparent over 200 ms. When the fade
 * finishes, it hides the overlay and removes snapshotView from the root layout.
 */
package app.camera.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import androidx.core.view.isVisible
import com.torteren.camera.activity.CameraActivity

fun CameraActivity.playPhaseInAnimation() {
    val animator = ObjectAnimator.ofFloat(binding.snapshot, "alpha", 1f, 0f).apply {
        duration = 200
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) = Unit

            override fun onAnimationEnd(animation: Animator) {
                binding.run {
                    snapshot.isVisible = false
                    root.removeView(snapshotView)
                }
            }

            // Cancel runs the same cleanup as end, so an interrupted fade still hides the overlay
            // and drops snapshotView.
            override fun onAnimationCancel(animation: Animator) {
                binding.run {
                    snapshot.isVisible = false
                    root.removeView(snapshotView)
                }
            }

            override fun onAnimationRepeat(animation: Animator) = Unit
        })
    }
    animator.start()
}
