/*
 * Supplies the camera pager with one fragment per entry of the activity's pages list. Both the
 * page count and the fragment type at each position come from that list, so pager position N
 * always shows the fragment for pages[N].
 */
package app.camera.animation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.camera.fragment.NormalCameraFragment
import app.camera.fragment.SquareCameraFragment
import app.camera.fragment.TimerVideoFragment
import app.camera.fragment.VideoCameraFragment
import app.camera.fragment.mode.FragmentType
import com.torteren.camera.activity.CameraActivity

/**
 * Adapter for the main camera pager (Photo/Video modes).
 * Uses FragmentStateAdapter to maintain fragment state (zoom levels, etc.) across swipes.
 */
class CameraPagerAdapter(
    private val host: CameraActivity.ZoomHandler,
    fragmentActivity: FragmentActivity
) : FragmentStateAdapter(fragmentActivity) {
    /**
     * The count is read from host.activity.pages on every call, so it follows that list rather
     * than holding a copy.
     */
    override fun getItemCount(): Int = host.activity.pages.size

    /**
     * The when has no else branch, so any new FragmentType value needs its own branch here; each
     * call builds a fresh fragment instance.
     */
    override fun createFragment(position: Int): Fragment = when (host.activity.pages[position]) {
        FragmentType.TIMER_VIDEO -> TimerVideoFragment()
        FragmentType.VIDEO -> VideoCameraFragment()
        FragmentType.NORMAL -> NormalCameraFragment()
        FragmentType.SQUARE -> SquareCameraFragment()
    }
}
