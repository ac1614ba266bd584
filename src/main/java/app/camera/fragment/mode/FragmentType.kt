package app.camera.fragment.mode

import androidx.annotation.StringRes
import com.torteren.camera.R

/** The camera screen's modes, in page order, with their tab labels. */
enum class FragmentType(@StringRes val label: Int) {
    TIMER_VIDEO(R.string.mode_short_video),
    VIDEO(R.string.mode_video),
    NORMAL(R.string.mode_photo),
    SQUARE(R.string.mode_square)
}
