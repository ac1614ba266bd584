/*
 * Backs the gallery detail list with the fragment's URI strings, picking a video or photo holder
 * for each item and caching the video check in the fragment's checkedMap. Video items show a white
 * placeholder while a coroutine reads the first frame off the main thread. Photo items load
 * straight through Glide and get a tap listener. The fragment's shared video player is paused and
 * detached when the holder it plays into is recycled.
 */
package app.camera.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.camera.databinding.AlbumBinding
import app.camera.databinding.ExoVideoItemBinding
import app.camera.databinding.ItemPhotoBinding
import app.camera.fragment.GalleryDetailFragment.BaseViewHolder
import app.camera.fragment.GalleryDetailFragment.PhotoViewHolder
import app.camera.fragment.GalleryDetailFragment.VideoViewHolder
import com.bumptech.glide.Glide
import com.torteren.camera.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GalleryAdapter(binding: AlbumBinding, val fragment: GalleryDetailFragment) :
    RecyclerView.Adapter<BaseViewHolder>() {
    override fun getItemCount(): Int {
        return fragment.mutablePicsUri.size
    }

    // 1 = video, 2 = photo, 0 = position outside the list
    override fun getItemViewType(position: Int): Int {
        // Each URI is classified once, and later calls read the cached Boolean, so isVideoUri is
        // not rerun while scrolling.
        return fragment.mutablePicsUri.getOrNull(position)?.let { uri ->
            if (!fragment.checkedMap.containsKey(uri)) {
                fragment.checkedMap[uri] = fragment.isVideoUri(uri.toUri())
            }
            if (fragment.checkedMap[uri] == true) 1 else 2
        } ?: 0
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        val uri = holder.uri
        val videoPlayer = fragment.videoPlayer
        // Only the holder the shared player currently plays is stopped, and recycling any other
        // holder leaves playback alone. Cancelling both animators and clearing the texture view
        // keeps the player from drawing into a view that is about to be rebound.
        if (uri != null && uri == videoPlayer?.uri) {
            videoPlayer?.apply {
                pause()
                fadeAnimator?.cancel()
                hideAnimator?.cancel()
                player.setVideoTextureView(null)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The cast throws if the list uses a layout manager other than LinearLayoutManager. At
        // attach time position 0 may have no holder yet, in which case updateVideoControls is
        // skipped.
        fragment.layoutManager = recyclerView.layoutManager as LinearLayoutManager
        ((recyclerView.findViewHolderForAdapterPosition(0)
                ) as? BaseViewHolder)
            ?.let(fragment::updateVideoControls)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        fragment.mutablePicsUri.getOrNull(position)?.apply {
            // The uri is set before any async work so the video branch can later tell whether this
            // holder was rebound.
            holder.uri = this.toUri()
        }
        when (holder) {
            is VideoViewHolder -> {
                val imageView = holder.imageView
                imageView.setImageDrawable(ColorDrawable(Color.WHITE))
                imageView.visibility = View.VISIBLE
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    // The position is looked up again inside the coroutine; if the list has shrunk
                    // meanwhile, getOrNull gives null and nothing is loaded.
                    fragment.mutablePicsUri.getOrNull(position)?.let { path ->
                        var bitmap: Bitmap? = null
                        // Any failure, such as an unreadable URI, is logged and leaves bitmap
                        // null. The retriever is released in finally either way, and the frame is
                        // requested at time 0.
                        kotlin.runCatching {
                            val mediaMetadataRetriever = MediaMetadataRetriever()
                            try {
                                mediaMetadataRetriever.setDataSource(
                                    fragment.requireContext(),
                                    path.toUri()
                                )
                                bitmap = mediaMetadataRetriever.getFrameAtTime(0L)
                            } finally {
                                mediaMetadataRetriever.release()
                            }
                        }.onFailure {
                            Log.w("GalleryDetailFragment", "failed to retrieve first frame of video! $it")
                        }
                        // Glide must be called on the main thread, and only while the holder still
                        // shows this item: a recycled holder has been bound to another since.
                        withContext(Dispatchers.Main) {
                            if (holder.uri == path.toUri()) Glide.with(holder.itemView)
                                .asBitmap()
                                .load(bitmap)
                                .into(imageView)
                        }
                    }
                }
            }
            is PhotoViewHolder -> {
                fragment.mutablePicsUri.getOrNull(position)?.let { path ->
                    Glide.with(holder.itemView)
                        .asBitmap()
                        .load(path)
                        .into(holder.photoView)
                    val listener = PhotoTapListener(this, holder, position)
                    holder.photoView.setOnPhotoTapListener(listener)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            // viewType 1 from getItemViewType gets the video layout, while 2 and the out-of-range
            // 0 both fall through to the photo layout.
            1 -> {
                val createView = LayoutInflater.from(fragment.requireContext()).inflate(
                    R.layout.view_gallery_detail_exo_video_item, parent, false
                )
                ExoVideoItemBinding.bind(createView)
                    .run {
                        VideoViewHolder(this)
                    }
            }
            else -> {
                val createView = LayoutInflater.from(fragment.requireContext()).inflate(
                    R.layout.view_gallery_detail_photo_item, parent, false
                )
                ItemPhotoBinding.bind(createView)
                    .run {
                        PhotoViewHolder(this)
                    }
            }
        }
    }
}
