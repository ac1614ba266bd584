package app.camera.main.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.torteren.camera.R

/** View binding of activity_gallery, as view binding would generate it. */
class ActivityGalleryBinding(val root: FrameLayout) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ActivityGalleryBinding(inflater.inflate(R.layout.activity_gallery, parent, attachToParent) as FrameLayout)
    }
}
