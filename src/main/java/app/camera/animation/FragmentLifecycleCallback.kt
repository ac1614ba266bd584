/*
 * Hooks into the pager adapter's fragment transactions. When a fragment's max lifecycle is about
 * to be raised to RESUMED, it posts a main-thread coroutine that sends that fragment's preview top
 * inset and height to the activity's layout update. RefreshControlsAction is passed as the
 * follow-up, so the controls are reset for the same fragment once the layout has changed.
 */
package app.camera.animation

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.torteren.camera.activity.CameraActivity
import app.camera.fragment.AbsCameraFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Resets the preview top inset and height whenever a pager fragment is about to reach RESUMED.
 */
class FragmentLifecycleCallback(private val owner: CameraActivity.ZoomHandler) :
    FragmentStateAdapter.FragmentTransactionCallback() {
    override fun onFragmentMaxLifecyclePreUpdated(
        fragment: Fragment,
        maxLifecycleState: Lifecycle.State
    ): FragmentStateAdapter.FragmentTransactionCallback.OnPostEventListener {
        when (maxLifecycleState) {
            Lifecycle.State.RESUMED /*onResume*/ -> {
                // The update is launched rather than run inline, so it runs after this callback
                // has returned, on the main dispatcher.
                owner.activity.lifecycleScope.launch(Dispatchers.Main){
                    // 重置当前的方向,高度
                    val f = fragment as? AbsCameraFragment
                    // Fragments that are not AbsCameraFragment are skipped, and no layout update
                    // happens for them.
                    if (f != null) {
                        owner.activity.updatePreviewLayout(
                            f.previewTopInset(),
                            f.previewHeight,
                            RefreshControlsAction(f, owner.activity)
                        )
                    }
                }
            }
            else -> Unit
        }
        // The superclass supplies the returned listener, so nothing extra is added after the
        // transaction.
        return super.onFragmentMaxLifecyclePreUpdated(fragment, maxLifecycleState)
    }
}
