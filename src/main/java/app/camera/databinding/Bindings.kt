/*
 * Holds typed references to the views of the camera, gallery detail, video and photo item, web
 * view and GPU recorder layouts. Some bindings build themselves through inflate or bind, looking
 * each view up by id once; the others are only constructed from views handed to them.
 * ExoVideoItemBinding and ItemPhotoBinding implement ViewBinding, so code that takes any binding
 * can ask them for their root.
 */
package app.camera.databinding

import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.github.chrisbanes.photoview.PhotoView
import com.torteren.camera.R
import com.torteren.camera.view.CircleProgressBar

// View bindings of the camera and gallery layouts, as view binding would generate them.

/** activity_camera; pager, previewOverlay, shutterButton, resolutionIcon and levelIcon are the
 * names other classes read some of its views under */
class CameraActivityBinding(
    val root: ConstraintLayout, val black: ImageView, val cameraBasicPanel: ConstraintLayout,
    val cameraSwitch: ImageView, val circleProgressBar: CircleProgressBar, val funcFlash: ImageView,
    val funcRatio: ImageView, val funcSettings: ImageView, val funcShortVideoCountDown: TextView,
    val funcTimer: ImageView, val funcTimer10s: TextView, val funcTimer10sHorizontal: TextView,
    val funcTimer3s: TextView, val funcTimer3sHorizontal: TextView, val funcTimer5s: TextView,
    val funcTimer5sHorizontal: TextView, val funcTimerOff: TextView, val funcTimerOffHorizontal: TextView,
    val funcVideoConfig: LinearLayout, val funcVideoResolution: ImageView, val funcZoom: TextView,
    val imageView3: ImageView, val recordingTimer: TextView, val recordingTimerHorizontal: TextView,
    val shutter: ImageView, val snapshot: ImageView, val tabLayout: ViewPager2, val thumbnailView: ImageView,
    val timerCountdown: TextView, val timerIconHorzontal: ImageView, val timerLayout: ConstraintLayout,
    val timerLayoutHorizontal: LinearLayout, val topMainToolBar: ConstraintLayout, val topToolBar: FrameLayout,
    val viewPager: ViewPager2
) {
    /**
     * These are getters over the fields, not copies. pager is the viewPager field, not tabLayout,
     * which is a second ViewPager2.
     */
    val pager get() = viewPager
    val previewOverlay get() = snapshot
    val shutterButton get() = shutter
    val resolutionIcon get() = funcVideoResolution
    /**
     * levelIcon is the same view as funcFlash.
     */
    val levelIcon get() = funcFlash
}

/** fragment_gallery_detail */
class AlbumBinding(
    val root: ConstraintLayout, val bottomLayout: LinearLayout, val container: ConstraintLayout,
    val funcDelete: ImageView, val funcFullScreen: ImageView, val funcMute: ImageView, val funcPlay: ImageView,
    val funcRanking: ImageView, val funcShare: ImageView, val noImageContent: TextView, val seekBar: SeekBar,
    val time: TextView, val timeSplit: TextView, val timeTotal: TextView, val titleBack: FrameLayout,
    val titleLayout: ConstraintLayout, val titleSubtext: TextView, val titleText: TextView,
    val videoControllerLayout: ConstraintLayout, val viewPager: ViewPager2
)

/** view_gallery_detail_exo_video_item */
class ExoVideoItemBinding(
    private val rootView: FrameLayout, val exoVideoView: TextureView, val videoSnapshot: ImageView,
    val videoLoadingIcon: View
) : ViewBinding {
    /**
     * ViewBinding's root is the privately kept FrameLayout.
     */
    override fun getRoot() = rootView

    companion object {
        /**
         * bind takes an already inflated view. It throws ClassCastException if the root is not a
         * FrameLayout, and a missing id gives null, which fails the non-null parameters.
         */
        fun bind(view: View) = ExoVideoItemBinding(
            view as FrameLayout, view.findViewById(R.id.exoVideoView), view.findViewById(R.id.videoSnapshot),
            view.findViewById(R.id.videoLoadingIcon)
        )
    }
}

/** view_gallery_detail_photo_item */
class ItemPhotoBinding(private val rootView: PhotoView, val photoView: PhotoView) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * The item layout is a lone PhotoView, so the root and photoView are the same object.
         */
        fun bind(view: View) = ItemPhotoBinding(view as PhotoView, view)
    }
}

/** fragment_normal_camera */
class FragmentNormalCameraBinding(val root: ConstraintLayout, val focusRect: ImageView, val viewFinder: PreviewView)

/** fragment_video */
class FragmentVideoBinding(val root: ConstraintLayout, val focusRect: ImageView, val viewFinder: PreviewView)

/** fragment_webview */
class FragmentWebviewBinding(val root: WebView, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentWebviewBinding {
            // The layout's top view must itself be the WebView, otherwise the cast throws. root
            // and webView then name one view.
            val view = inflater.inflate(R.layout.fragment_webview, null, false) as WebView
            return FragmentWebviewBinding(view, view)
        }
    }
}

/** gpu_fragment */
class GpuFragmentBinding(val root: ConstraintLayout, val glViewContainer: FrameLayout, val focusRect: ImageView) {
    companion object {
        fun inflate(inflater: LayoutInflater): GpuFragmentBinding {
            // It is inflated with no parent, so the caller attaches the root, and the root's
            // layout attributes apply only then.
            val view = inflater.inflate(R.layout.gpu_fragment, null, false)
            return GpuFragmentBinding(view as ConstraintLayout, view.findViewById(R.id.glViewContainer), view.findViewById(R.id.focusRect))
        }
    }
}
