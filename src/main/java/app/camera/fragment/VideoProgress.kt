/*
 * Turns the bar's 0–100 progress into a position in the video and moves the player and both
 * animators there. The other three types are what an animator needs to run a Long time value:
 * LongEvaluator interpolates it, TimeTextConverter formats it with the given DateFormat, and
 * TimeTextProperty writes it into a TextView.
 */
package app.camera.fragment

import android.animation.TypeConverter
import android.animation.TypeEvaluator
import android.util.Property
import android.widget.SeekBar
import android.widget.TextView
import app.camera.fragment.GalleryDetailFragment.VideoPlayer
import java.text.DateFormat

// The gallery video's elapsed time and seek bar (ProgressAnimationCoroutine).

/** Seeks the video to where the user moves the bar, with the time and bar animations. */
class ProgressSeekListener(private val videoPlayer: VideoPlayer) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress the code sets itself arrives with fromUser false and is skipped, so moving the
        // bar from code never seeks.
        if (!fromUser) return
        // Multiplying before dividing keeps the precision: a 60,000 ms video at 25 seeks to 15,000
        // ms.
        val position = videoPlayer.duration * progress / 100
        videoPlayer.player.seekTo(position)
        videoPlayer.fadeAnimator?.currentPlayTime = position
        videoPlayer.hideAnimator?.currentPlayTime = position
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

class TimeTextProperty(type: Class<String>, name: String) : Property<TextView, String>(type, name) {
    override fun get(view: TextView) = view.text.toString()

    override fun set(view: TextView, value: String) {
        view.text = value
    }
}

/** Milliseconds as the format writes them. */
class TimeTextConverter(private val format: DateFormat, fromClass: Class<Long>, toClass: Class<String>) :
    TypeConverter<Long, String>(fromClass, toClass) {
    override fun convert(value: Long): String = format.format(value)
}

object LongEvaluator : TypeEvaluator<Long> {
    /**
     * Linear, with the fraction part cut off: from 1,000 to 3,000 at 0.25 gives 1,500.
     */
    override fun evaluate(fraction: Float, startValue: Long, endValue: Long) =
        startValue + ((endValue - startValue) * fraction).toLong()
}
