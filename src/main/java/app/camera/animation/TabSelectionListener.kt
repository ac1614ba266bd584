package app.camera.animation

import app.list.TabClickListener
import com.torteren.camera.activity.CameraActivity

/**
 * A listener that is called when a tab in binding.tabLayout is selected by the user.
 * It moves binding.tabLayout to the selected position, which triggers
 * [TabPageChangeListener].
 */
internal class TabSelectionListener(private val activity: CameraActivity) : TabClickListener {

    /**
     * The tab highlight and shutter action are handled by TabPageChangeListener, not here.
     */
    override fun onTabSelected(position: Int) {
        // Move binding.tabLayout to the selected tab's position.
        activity.binding.tabLayout.setCurrentItem(position, true)
    }
}
