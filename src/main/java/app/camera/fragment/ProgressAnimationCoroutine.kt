/*
 * Prepares the playback controls for one video. It shows the elapsed, separator and total time
 * views, connects the seek bar to the player and builds two linear animators that last the video's
 * duration. One moves the seek bar progress from 0 to 100 and the other moves the elapsed-time
 * text from 0 to the duration; both are stored on the player before playback is requested.
 */
package app.camera.fragment

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import app.camera.fragment.GalleryDetailFragment.VideoPlayer

internal class ProgressAnimationCoroutine(
    val owner: GalleryDetailHost,
    val videoPlayer: VideoPlayer
) {
    operator fun invoke() {
        val binding = owner.fragment.binding
        binding.time.visibility = View.VISIBLE
        binding.timeSplit.visibility = View.VISIBLE
        binding.timeTotal.apply {
            text =
                owner.fragment.timeFormat.value.format(videoPlayer.duration)
            visibility = View.VISIBLE
        }
        val seekBar = binding.seekBar
        val time = binding.time
        val dateFormat = owner.fragment.timeFormat.value
        seekBar.setOnSeekBarChangeListener(ProgressSeekListener(videoPlayer))
        // Progress is linear, so with a duration of 10000 the bar gains 1 every 100 ms of
        // animation.
        ObjectAnimator.ofInt(seekBar, "progress", 0, 100).apply {
            interpolator = LinearInterpolator()
            duration = videoPlayer.duration
            // The animators are only created and stored here, not started. The adapter cancels
            // them through these fields when the playing holder is recycled.
            videoPlayer.fadeAnimator = this
        }
        // Animates the elapsed-time text from 0 to the video duration
        ObjectAnimator.ofObject(
            time,
            TimeTextProperty(String::class.java, "text"),
            TimeTextConverter(dateFormat, Long::class.java, String::class.java),
            LongEvaluator,
            0L,
            videoPlayer.duration
        ).let { objectAnimator ->
            objectAnimator.interpolator = LinearInterpolator()
            objectAnimator.duration = videoPlayer.duration
            videoPlayer.hideAnimator = objectAnimator
        }
        videoPlayer.player.playWhenReady = true
    }
}
