package app.camera.fragment

import android.graphics.drawable.TransitionDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import androidx.exifinterface.media.ExifInterface
import androidx.viewpager2.widget.ViewPager2
import app.camera.databinding.AlbumBinding
import app.camera.fragment.GalleryDetailFragment.BaseViewHolder
import app.camera.fragment.GalleryDetailFragment.VideoViewHolder
import com.torteren.camera.R

/**
 * Listener that handles swipes in the detail view pager.
 *
 * This listener updates the top bar text (date/time) of the selected item and,
 * while scrolling, shows the thumbnails of the neighbouring pages.
 *
 * Responsibilities:
 * - Extracting and displaying EXIF or Metadata (date/time) for the selected item.
 * - Showing the thumbnails of the pages next to the current one while scrolling.
 * - Hiding the video surfaces of those pages while scrolling (alpha=0).
 *
 * @property binding The view binding.
 * @property fragment The parent fragment (for context and state access).
 */
class AlbumPageChangeListener(
    val binding: AlbumBinding,
    val fragment: GalleryDetailFragment,
) : ViewPager2.OnPageChangeCallback() {
    /**
     * On IDLE the settled page gets its video controls refreshed. While dragging or settling, the
     * neighbouring pages fall back to their thumbnails.
     */
    override fun onPageScrollStateChanged(state: Int) {
        when (state) {
            ViewPager2.SCROLL_STATE_IDLE -> {
                // 当前Pager下的ViewHolder
                var currentHolder =
                    fragment.getViewHolder(fragment.binding.viewPager.currentItem) as? BaseViewHolder
                // The holder is null when the page is not bound or is not a BaseViewHolder. In
                // that case the controls are left as they were.
                if (currentHolder != null) {
                    fragment.updateVideoControls(currentHolder)
                }
            }

            ViewPager2.SCROLL_STATE_DRAGGING, ViewPager2.SCROLL_STATE_SETTLING -> {
                // Get Current RecyclerView LayoutManager
                val layoutManager = fragment.layoutManager ?: return

                // Find out which items are currently shown
                val first = layoutManager.findFirstVisibleItemPosition()
                val last = layoutManager.findLastVisibleItemPosition()

                // Show the thumbnails of the ones next to the current selected item
                for (i in first..last) {
                    // The current page is skipped so its live surface stays visible while the
                    // pages around it show thumbnails.
                    if (binding.viewPager.currentItem == i) continue
                    val vh = fragment.getViewHolder(i) as? BaseViewHolder ?: continue

                    vh.imageView.visibility = View.VISIBLE

                    // Only video holders have a texture surface. Alpha 0 lets the thumbnail
                    // underneath show through during the swipe.
                    when (vh) {
                        is VideoViewHolder -> {
                            // 默认Alpha设置为 0f , 显示Imageview/thumbnail
                            vh.textureView?.alpha = 0f
                        }
                    }
                }
            }
        }
    }

    /**
     * Every selection first resets the loaded and visible state, the hidden views and the
     * background. Then it fills the title from the new item's date. Any failure falls back to the
     * default title.
     */
    override fun onPageSelected(position: Int) {
        fragment.isLoaded = false
        fragment.isVisibleToUser = false
        // reset hidden views status
        for (v in fragment.hiddenViews) {
            v.visibility = View.VISIBLE
        }
        // reset background
        // The cast throws if the container background is not a TransitionDrawable.
        // resetTransition returns it to its first layer.
        (fragment.binding.container.background as TransitionDrawable).resetTransition()
        // A position past the end of mutablePicsUri leaves the title as it was.
        val files = fragment.mutablePicsUri.takeIf { list -> position < list.size } ?: return
        files[position].let Uri@{
            val currentUri = Uri.parse(it) ?: return@Uri
            // 同步设置Metadata数据
            // Synchronously setting metadata data
            if (fragment.isVideoUri(currentUri)) {
                try {
                    val metaRetriever = MediaMetadataRetriever()
                    val time = try {
                        metaRetriever.setDataSource(fragment.requireContext(), currentUri)
                        metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
                    } finally {
                        metaRetriever.release()
                    }
                    // Only the text before the first '.' is passed to parseDate. A missing or
                    // empty value gives null.
                    val dateTime = time?.ifEmpty { null }?.split(".")?.first()?.let { t ->
                        val (dateText, timeText) = fragment.parseDate(t)
                        fragment.binding.titleText.text = dateText
                        fragment.binding.titleText.visibility = View.VISIBLE
                        fragment.binding.titleSubtext.text = timeText
                        fragment.binding.titleSubtext.visibility = View.VISIBLE
                    }
                    // dateTime is null when the date metadata is absent or empty. Then the default
                    // title shows and the subtext is hidden.
                    if (dateTime == null) {
                        fragment.binding.titleText.text = fragment.getString(R.string.album_default_title)
                        fragment.binding.titleSubtext.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    fragment.binding.titleText.text = fragment.getString(R.string.album_default_title)
                    fragment.binding.titleSubtext.visibility = View.GONE
                }
            } else {
                try {
                    // openInputStream may return null, which also leads to the default title.
                    val dateTime = fragment.requireActivity().contentResolver.openInputStream(currentUri)?.use { stream ->
                        val exifDate = ExifInterface(stream).getAttribute("DateTime") ?: ""
                        // EXIF DateTime has the form "YYYY:MM:DD HH:MM:SS". The space splits the
                        // date from the time, and the colons in the date become slashes.
                        exifDate.ifEmpty { null }?.split(" ")?.let { date ->
                            fragment.binding.titleText.text = date[0].replace(":", "/")
                            fragment.binding.titleText.visibility = View.VISIBLE
                            fragment.binding.titleSubtext.text = date[1]
                            fragment.binding.titleSubtext.visibility = View.VISIBLE
                        }
                    }
                    if (dateTime == null) {
                        fragment.binding.titleText.text = fragment.getString(R.string.album_default_title)
                        fragment.binding.titleSubtext.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    fragment.binding.titleText.text = fragment.getString(R.string.album_default_title)
                    fragment.binding.titleSubtext.visibility = View.GONE
                }
            }
        }
    }
}
