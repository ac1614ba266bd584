package app.camera.fragment

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import app.camera.animation.HostActivity
import app.camera.fragment.GalleryDetailFragment.BaseViewHolder
import app.dialog.ConsentCallback
import app.dialog.GalleryDeleteDialog
import com.github.chrisbanes.photoview.OnPhotoTapListener

// The gallery's listeners.

/**
 * Once the pager is laid out: moves it to the item it was opened on, then sets up the controls of
 * the page it shows.
 */
class ViewPagerLayoutListener(private val viewPager: ViewPager2, private val fragment: GalleryDetailFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {
    private var positioned = false

    override fun onGlobalLayout() {
        if (!positioned) {
            positioned = true
            val target = fragment.picsUri.indexOf(fragment.targetUri)
            if (target > 0) {
                viewPager.setCurrentItem(target, false)
                return
            }
        }
        val holder = fragment.getViewHolder(viewPager.currentItem) as? BaseViewHolder ?: return
        viewPager.viewTreeObserver.removeOnGlobalLayoutListener(this)
        fragment.updateVideoControls(holder)
    }
}

/** Asks before deleting the item on show; a confirmed delete removes it from the media store and the pager. */
class DeleteClickListener(private val fragment: GalleryDetailFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val position = fragment.binding.viewPager.currentItem
        val uri = fragment.mutablePicsUri.getOrNull(position) ?: return
        GalleryDeleteDialog().apply {
            state = object : ConsentCallback {
                override fun onPositiveClick(which: Int) {
                    fragment.requireContext().contentResolver.delete(android.net.Uri.parse(uri), null, null)
                    if (fragment.videoPlayer?.uri.toString() == uri) {
                        fragment.videoPlayer?.release()
                        fragment.videoPlayer = null
                    }
                    fragment.mutablePicsUri.removeAt(position)
                    fragment.binding.viewPager.adapter?.notifyItemRemoved(position)
                    if (fragment.mutablePicsUri.isEmpty()) fragment.binding.noImageContent.visibility = View.VISIBLE
                }
            }
        }.show(fragment.childFragmentManager, "GalleryDeleteDialog")
    }
}

/** A tap on a photo shows or hides the bars, as the full-screen button does. */
internal class PhotoTapListener(
    private val adapter: GalleryAdapter,
    private val holder: GalleryDetailFragment.PhotoViewHolder,
    private val position: Int
) : OnPhotoTapListener {
    override fun onPhotoTap(view: ImageView, x: Float, y: Float) {
        adapter.fragment.binding.funcFullScreen.performClick()
    }
}

/** Hands the tapped photo and the whole grid to the host activity. */
class GalleryItemClickListener(
    private val adapter: GalleryOverallFragment.GalleryAdapter,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val host = adapter.fragmentRef.get()?.activity as? HostActivity ?: return
        host.onGalleryResult(adapter.data[position].toString(), adapter.data.map { it.toString() })
    }
}
