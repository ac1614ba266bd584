package app.camera.animation

import androidx.viewpager2.widget.ViewPager2
import app.list.SimpleTextAdapter
import com.torteren.camera.activity.CameraActivity

/**
 * Listens for page changes of binding.tabLayout.
 *
 * It marks the selected tab in the tab adapter and, when the selected position differs
 * from the current page of binding.viewPager, hands a [ShutterBitmapAction] for that
 * position to the current fragment if it is ready.
 */
internal class TabPageChangeListener(private val activity: CameraActivity) : ViewPager2.OnPageChangeCallback() {

    /**
     * @param position The newly selected position of binding.tabLayout.
     */
    override fun onPageSelected(position: Int) {
        // Update the selected tab in the tab list
        val adapter = activity.binding.tabLayout.adapter as SimpleTextAdapter
        // The highlight is updated before the range check, so an out-of-range position is still
        // marked as selected.
        adapter.selectedPosition = position
        activity.binding.tabLayout.adapter?.notifyDataSetChanged()

        // Ignore positions outside the camera tab list.
        if (position < 0 || position >= activity.cameraTabList.size) {
            return
        }

        // If the position already matches the pager's current page, no shutter action is set.
        if (position != activity.binding.viewPager.currentItem) {
            // A missing or not-ready fragment drops the change without retrying.
            val fragment = activity.currentFragment?.takeIf { it.isReady() } ?: return
            // Pending focus work is cancelled before the callback for the new position is
            // installed.
            fragment.cancelFocusJob()
            fragment.setBitmapCallback(ShutterBitmapAction(activity, position))
        }
    }
}
