/*
 * Shows a swipeable full-screen pager of photos and videos taken from a list of content URIs, with
 * back, share, ranking, delete, fullscreen, play and mute controls. The binding is inflated by
 * hand once and kept for the fragment's life, so each new view reuses the same root, while
 * onViewCreated wires the pager adapter, the page callback and the button handlers.
 * updateVideoControls keeps the fragment's single videoPlayer in step with the current page,
 * building a VideoPlayer for a video holder and releasing it for a photo. The play and mute icons'
 * drawable levels act as shared state: click handlers read them, player listeners write them, and
 * pause and play decide by them.
 */
package app.camera.fragment

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2

import app.camera.databinding.AlbumBinding
import app.camera.databinding.ExoVideoItemBinding
import app.camera.databinding.ItemPhotoBinding
import app.camera.datastore.AppPreferences
import app.blur.ArgDelegate

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener
import com.torteren.camera.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class GalleryDetailFragment : BaseFragment() {

    data class Arg(val targetUri: String, val picsUri: List<String>)

    companion object {
        private const val TAG = "GalleryDetailFragment"
    }

    val targetUri by ArgDelegate<String>()
    val picsUri by ArgDelegate<List<String>>()
    /** the same list, which a delete shortens */
    val mutablePicsUri get() = picsUri as MutableList<String>
    /** elapsed and total times of a video */
    val timeFormat = lazy { SimpleDateFormat("mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") } }

    /**
     * Inflated without a parent from requireContext(), so the first access must come after the
     * fragment is attached; every lookup throws a NullPointerException naming the missing resource
     * id instead of yielding null.
     */
    private val bindingLazy: AlbumBinding by lazy {
        val view: View = LayoutInflater
            .from(requireContext())
            .inflate(R.layout.fragment_gallery_detail, null, false)
        // every view of the layout is required
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val bottomLayout = view.findViewById<LinearLayout>(R.id.bottomLayout)
            ?: throw missingView(R.id.bottomLayout)
        // The layout's root must be a ConstraintLayout, or this cast throws.
        val container = view as ConstraintLayout
        val funcDelete = view.findViewById<ImageView>(R.id.funcDelete)
            ?: throw missingView(R.id.funcDelete)
        val funcFullScreen = view.findViewById<ImageView>(R.id.funcFullScreen)
            ?: throw missingView(R.id.funcFullScreen)
        val funcMute = view.findViewById<ImageView>(R.id.funcMute)
            ?: throw missingView(R.id.funcMute)
        val funcPlay = view.findViewById<ImageView>(R.id.funcPlay)
            ?: throw missingView(R.id.funcPlay)
        val funcRanking = view.findViewById<ImageView>(R.id.funcRanking)
            ?: throw missingView(R.id.funcRanking)
        val funcShare = view.findViewById<ImageView>(R.id.funcShare)
            ?: throw missingView(R.id.funcShare)
        val noImageContent = view.findViewById<TextView>(R.id.noImageContent)
            ?: throw missingView(R.id.noImageContent)
        val seekBar = view.findViewById<SeekBar>(R.id.seekBar)
            ?: throw missingView(R.id.seekBar)
        val time = view.findViewById<TextView>(R.id.time)
            ?: throw missingView(R.id.time)
        val timeSplit = view.findViewById<TextView>(R.id.timeSplit)
            ?: throw missingView(R.id.timeSplit)
        val timeTotal = view.findViewById<TextView>(R.id.timeTotal)
            ?: throw missingView(R.id.timeTotal)
        val titleBack = view.findViewById<FrameLayout>(R.id.titleBack)
            ?: throw missingView(R.id.titleBack)
        val titleLayout = view.findViewById<ConstraintLayout>(R.id.titleLayout)
            ?: throw missingView(R.id.titleLayout)
        val titleSubtext = view.findViewById<TextView>(R.id.titleSubtext)
            ?: throw missingView(R.id.titleSubtext)
        val titleText = view.findViewById<TextView>(R.id.titleText)
            ?: throw missingView(R.id.titleText)
        val videoControllerLayout = view.findViewById<ConstraintLayout>(R.id.videoControllerLayout)
            ?: throw missingView(R.id.videoControllerLayout)
        val viewPager = view.findViewById<ViewPager2>(R.id.viewPager)
            ?: throw missingView(R.id.viewPager)
        // The root is passed twice, once as the binding root and once as the container view.
        AlbumBinding(
            container,
            bottomLayout,
            container,
            funcDelete,
            funcFullScreen,
            funcMute,
            funcPlay,
            funcRanking,
            funcShare,
            noImageContent,
            seekBar,
            time,
            timeSplit,
            timeTotal,
            titleBack,
            titleLayout,
            titleSubtext,
            titleText,
            videoControllerLayout,
            viewPager,
        )
    }

    var layoutManager: LinearLayoutManager? = null
    var isVisibleToUser = false
    var isLoaded = false

    // region UI
    val binding: AlbumBinding
        get() = bindingLazy

    /**
     * Filled by collectHiddenViews with every view carrying the view_hide tag; the fullscreen
     * button toggles exactly these.
     */
    var hiddenViews = mutableListOf<View>()
    val checkedMap = mutableMapOf<String, Boolean>()

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One instance for the fragment, so the callback registered in onViewCreated is the same
     * object onDestroyView unregisters.
     */
    private val pageChangeListener by lazy { AlbumPageChangeListener(binding, this) }

    abstract class BaseViewHolder(viewBinding: ViewBinding) :
        RecyclerView.ViewHolder(viewBinding.root) {

        abstract val imageView: ImageView

        /**
         * The item's URI; updateVideoControls compares it with the current player's URI to decide
         * whether a new player is needed.
         */
        var uri: Uri? = null
    }

    class PhotoViewHolder(binding: ItemPhotoBinding) : BaseViewHolder(
        binding
    ) {
        val photoView = binding.photoView
        /**
         * For a photo page the image target is the photo view itself.
         */
        override val imageView: ImageView get() {
            return photoView
        }
    }

    class VideoViewHolder(binding: ExoVideoItemBinding) : BaseViewHolder(
        binding
    ) {
        /**
         * For a video page the image target is the snapshot, which VideoPlayer shows until
         * playback is ready and then hides.
         */
        override val imageView: ImageView get() {
            return snapshotView
        }

        val textureView = binding.exoVideoView
        val snapshotView = binding.videoSnapshot
        val loadingIcon = binding.videoLoadingIcon
    }
    //endregion

    //region save instances
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the same lazily built root every time, so a recreated view keeps the earlier
        // view state.
        return binding.root
    }

    override fun onDestroyView() {
        // The binding outlives the view, so the player is released here to free the decoder and
        // surface, and the page callback is dropped; the next view builds both again.
        videoPlayer?.release()
        // Cleared so the play and mute handlers and updateVideoControls see that no player exists.
        videoPlayer = null
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeListener)
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // pause() only acts when the play icon shows the playing level 2.
        videoPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        // play() starts playback whenever the play icon shows the paused level 1.
        videoPlayer?.play()
    }

    override fun getLogTag(): String {
        return TAG
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The empty message is shown only when there are no URIs to page through.
        binding.noImageContent.visibility = if (picsUri.isEmpty()) View.VISIBLE else View.GONE

        // viewPager
        binding.viewPager.apply {
            // Keeps three pages on each side of the current one alive, so their holders stay bound
            // while swiping nearby.
            offscreenPageLimit = 3
            adapter = GalleryAdapter(binding, this@GalleryDetailFragment)
            registerOnPageChangeCallback(pageChangeListener)
        }

        val viewPager = binding.viewPager
        viewPager.viewTreeObserver.addOnGlobalLayoutListener(ViewPagerLayoutListener(viewPager, this))

        // Cleared first so a recreated view does not add the same tagged views a second time.
        hiddenViews.clear()
        collectHiddenViews(binding.root)

        // function buttons
        binding.titleBack.setOnClickListener {
            requireActivity().onBackPressed()
        }
        binding.funcShare.setOnClickListener {
            // Returns quietly when the current index has no URI, for example on an empty list.
            val uri = picsUri.getOrNull(binding.viewPager.currentItem) ?: return@setOnClickListener
            val contentUri = Uri.parse(uri)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // The MIME type comes from the content resolver and may be null for an unknown
                // URI.
                type = requireActivity().contentResolver.getType(contentUri)
                putExtra(Intent.EXTRA_STREAM, contentUri)
                // Lets the receiving app read the content URI without holding its own storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, null))
        }
        binding.funcRanking.apply {
            setOnClickListener {
                isSelected = !isSelected
            }
            // The initial state is read synchronously from preferences; the click handler here
            // only flips the selected state.
            isSelected = AppPreferences.ranking.getSync()
        }
        // the play and mute icons start paused (level 1) and with sound (level 1)
        binding.funcPlay.setImageLevel(1)
        binding.funcMute.setImageLevel(1)
        binding.funcPlay.setOnClickListener {
            val player = videoPlayer ?: return@setOnClickListener
            // level 1: paused, level 2: playing
            player.player.playWhenReady = binding.funcPlay.drawable.level == 1
        }
        binding.funcMute.setOnClickListener {
            val player = videoPlayer ?: return@setOnClickListener
            // level 1: sound on, level 2: muted
            player.player.volume = if (binding.funcMute.drawable.level == 1) 0f else 1f
        }
        binding.funcDelete.setOnClickListener(DeleteClickListener(this))

        // fullscreen
        binding.funcFullScreen.setOnClickListener {
            // If any tagged view is visible, all are hidden, otherwise all are shown; a mixed
            // state therefore ends fully hidden.
            val visibility =
                if (hiddenViews.any { it.visibility == View.VISIBLE }) View.GONE else View.VISIBLE
            hiddenViews.forEach { it.visibility = visibility }
        }
    }
    //endregion

    fun parseDate(dateString: String): Pair<String, String> {
        var date = ""
        var time = ""
        try {
            val inputFormat: DateFormat = SimpleDateFormat(
                "yyyyMMdd'T'HHmmss",
                Locale.getDefault()
            )
            inputFormat.timeZone = TimeZone.getTimeZone("GMT")
            val value = inputFormat.parse(dateString)
            val dateFormat: DateFormat = SimpleDateFormat(
                "yyyy/MM/dd",
                Locale.getDefault()
            )
            date = dateFormat.format(value)
            val timeFormat: DateFormat = SimpleDateFormat(
                "HH:mm:ss",
                Locale.getDefault()
            )
            time = timeFormat.format(value)
        } catch (exception: Exception) {
            Log.w(TAG, "error parsing date: ", exception)
            try {
                val inputFormat: DateFormat = SimpleDateFormat(
                    "yyyy MM dd",
                    Locale.getDefault()
                )
                val value = inputFormat.parse(dateString)
                val dateFormat: DateFormat = SimpleDateFormat(
                    "dd MMMM yyyy",
                    Locale.getDefault()
                )
                date = dateFormat.format(value)
            } catch (e: Exception) {
                Log.e(TAG, "error parsing date: ", e)
            }
        }
        return date to time
    }

    /**
     * The single player of the current video page, or null when the current page is a photo or the
     * view is gone.
     */
    var videoPlayer: VideoPlayer? = null

    /**
     * Wraps a SimpleExoPlayer for one video holder and URI; construction prepares the media at
     * once, and onPreparedListener runs once, the first time the player reaches STATE_READY.
     */
    class VideoPlayer(
        val context: Context,
        val binding: AlbumBinding,
        val viewHolder: VideoViewHolder,
        val uri: Uri,
        val onPreparedListener: (VideoPlayer) -> Unit
    ) {
        companion object {
            private val TAG = VideoPlayer::class.simpleName
        }

        /**
         * Guards the one-time reveal in onPlaybackStateChanged, so later READY states after seeks
         * or buffering do not repeat it.
         */
        var isPrepared = false
        var hideAnimator: ObjectAnimator? = null
        var fadeAnimator: ObjectAnimator? = null
        private var state: Int = Player.STATE_IDLE
        /**
         * Assigned at the end of init, after all listeners are attached.
         */
        var player: SimpleExoPlayer

        init {
            val player = SimpleExoPlayer.Builder(context).build()

            // keep the snapshot visible until the video is ready
            viewHolder.snapshotView.visibility = View.VISIBLE

            // set local video texture view
            player.setVideoTextureView(viewHolder.textureView)

            // audio attributes
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA).build(),
                false
            )
            // With repeat off the player reaches STATE_ENDED, where the listener rewinds it.
            player.repeatMode = Player.REPEAT_MODE_OFF

            // add listener
            player.addListener(object : Player.EventListener {
                override fun onPlaybackStateChanged(state: Int) {
                    this@VideoPlayer.state = state
                    viewHolder.loadingIcon.visibility =
                        if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                    // On the first READY the snapshot is hidden and the texture view fades in from
                    // alpha 0 to 1 before the listener is told.
                    if (state == Player.STATE_READY && !isPrepared) {
                        isPrepared = true
                        viewHolder.snapshotView.visibility = View.GONE
                        fadeAnimator = ObjectAnimator.ofFloat(viewHolder.textureView, "alpha", 0f, 1f)
                        fadeAnimator?.start()
                        onPreparedListener.invoke(this@VideoPlayer)
                    }
                    // Rewinds to the start and stops, so the play icon returns to level 1 and the
                    // next play begins from the start.
                    if (state == Player.STATE_ENDED) {
                        player.seekTo(0)
                        player.playWhenReady = false
                    }
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    binding.funcPlay.setImageLevel(if (playWhenReady) 2 else 1)
                    // the elapsed time and the seek bar follow playback
                    listOfNotNull(fadeAnimator, hideAnimator).forEach {
                        // A stop pauses each animator; a restart resumes a paused one or starts
                        // one that never ran.
                        if (!playWhenReady) it.pause() else if (it.isPaused) it.resume() else if (!it.isStarted) it.start()
                    }
                }
            })
            player.addVideoListener(object : VideoListener {
                override fun onVideoSizeChanged(
                    width: Int, height: Int, unappliedRotationDegrees: Int,
                    pixelWidthHeightRatio: Float
                ) {
                    // fit the video into the texture view keeping its aspect ratio
                    val videoRatio = width.toFloat() / height
                    val viewRatio = viewHolder.textureView.width.toFloat() / viewHolder.textureView.height
                    val vw = viewHolder.textureView.width.toFloat()
                    val vh = viewHolder.textureView.height.toFloat()
                    viewHolder.textureView.let {
                        val matrix = Matrix()
                        // Example: a 1920x1080 video (ratio 1.78) in a 1080x1920 view (ratio
                        // 0.5625) is wider, so the height is scaled by 0.5625/1.78, about 0.32,
                        // around the view centre, leaving bars above and below.
                        if (videoRatio > viewRatio) {
                            matrix.setScale(1f, viewRatio / videoRatio, vw / 2, vh / 2)
                        } else {
                            matrix.setScale(videoRatio / viewRatio, 1f, vw / 2, vh / 2)
                        }
                        it.setTransform(matrix)
                    }
                }
            })

            // set volume listener
            player.addAudioListener(object : AudioListener {
                override fun onVolumeChanged(volume: Float) {
                    binding.funcMute.setImageLevel(if (volume > 0F) 1 else 2)
                }
            })
            // The new player takes its volume from the current mute icon, so a mute choice carries
            // over from one video to the next; other levels leave the default volume.
            when (binding.funcMute.drawable.level) {
                // sound on
                1 -> player.volume = 1.0f
                // mute
                2 -> player.volume = 0f
            }

            // data source
            val dataSourceFactory = DefaultDataSourceFactory(context, "Exoplayer-local")
            val extractorsFactory = DefaultExtractorsFactory()
            val mediaItem: MediaItem = MediaItem.Builder().setUri(uri).build()
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(mediaItem)
            // Passing true resets the position to the start of the new source.
            player.setMediaSource(mediaSource, true)
            // playWhenReady is not set here, so playback starts only when play(), the play button
            // or another caller sets it.
            player.prepare()
            this.player = player
        }

        /**
         * Read once on first access; before the player is ready ExoPlayer reports C.TIME_UNSET, so
         * this should be read only after onPreparedListener has run.
         */
        val duration: Long by lazy {
            player.duration
        }

        fun pause() {
            // Decides by the icon level rather than by the player's own state.
            if (binding.funcPlay.drawable.level == 2) {
                player.playWhenReady = false
            }
        }

        fun play() {
            if (binding.funcPlay.drawable.level == 1) {
                player.playWhenReady = true
            }
        }

        fun release() {
            // Animators are cancelled before the player goes, so they stop driving views of a
            // released player.
            fadeAnimator?.cancel()
            hideAnimator?.cancel()
            player.release()
        }
    }

    // if uri is video
    fun isVideoUri(uri: Uri): Boolean {
        // The MIME type comes from the content resolver; an unknown type counts as not a video.
        val mimeType = requireActivity().contentResolver.getType(uri)
        return mimeType?.startsWith("video/") ?: false
    }

    fun getViewHolder(i: Int): RecyclerView.ViewHolder? {
        val viewPager = binding.viewPager
        // ViewPager2 holds its pages in an internal RecyclerView as its first child; the result is
        // null when no holder is currently bound at that position.
        val rv = viewPager[0] as RecyclerView
        return rv.findViewHolderForAdapterPosition(i)
    }

    fun collectHiddenViews(group: ViewGroup) {
        // Walks the tree depth first; any non-null view_hide tag marks the view, whatever its
        // value.
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child.getTag(R.id.view_hide) != null) {
                hiddenViews.add(child)
            }
            if (child is ViewGroup) {
                collectHiddenViews(child)
            }
        }
    }

    /**
     * Hides the time labels first, then handles a video holder, a photo holder or null; a null
     * holder only hides the labels and leaves the player as it is.
     */
    fun updateVideoControls(holder: BaseViewHolder?) {
        binding.time.visibility = View.GONE
        binding.timeSplit.visibility = View.GONE
        binding.timeTotal.visibility = View.GONE
        if (holder is VideoViewHolder) {
            binding.videoControllerLayout.visibility = View.VISIBLE
            binding.funcPlay.visibility = View.VISIBLE
            binding.funcMute.visibility = View.VISIBLE
            // check if video player is the same as viewHolder
            val currentPlayer = videoPlayer
            // If the current player already plays this holder's URI, nothing is rebuilt and only
            // the time labels are shown.
            if (currentPlayer != null) {
                val uri = holder.uri
                if (uri != null && uri == currentPlayer.uri) {
                    binding.time.visibility = View.VISIBLE
                    binding.timeSplit.visibility = View.VISIBLE
                    binding.timeTotal.visibility = View.VISIBLE
                    return
                }
            }
            // The previous player is released before a new one takes this holder's texture view.
            videoPlayer?.release()
            val uri = holder.uri
            if (uri != null) {
                videoPlayer = VideoPlayer(requireContext(), binding, holder, uri) {
                    // Runs once when the new player is first ready: starts the progress animation
                    // for it, then calls this method again, which now matches the URI and shows
                    // the time labels.
                    ProgressAnimationCoroutine(GalleryDetailHost(this), it)()
                    updateVideoControls(holder)
                }
            }
        } else if (holder is PhotoViewHolder) {
            // photo
            binding.videoControllerLayout.visibility = View.GONE
            binding.funcPlay.visibility = View.GONE
            binding.funcMute.visibility = View.GONE
            // A photo page needs no player, so it is released and dropped.
            videoPlayer?.release()
            videoPlayer = null
        }
    }
}
