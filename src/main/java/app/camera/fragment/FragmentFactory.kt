package app.camera.fragment

import androidx.core.os.bundleOf

/**
 * Creates the app's single-screen fragments with their arguments, under the names their
 * ArgDelegate properties read.
 */
object FragmentFactory {
    enum class FragmentType {
        WEB_VIEW, GALLERY_DETAIL
    }

    /** WEB_VIEW takes the URL, GALLERY_DETAIL a GalleryDetailFragment.Arg. */
    fun create(type: FragmentType, arg: Any): BaseFragment = when (type) {
        FragmentType.WEB_VIEW -> WebFragment().apply {
            arguments = bundleOf("targetUri" to arg)
        }
        FragmentType.GALLERY_DETAIL -> GalleryDetailFragment().apply {
            val detail = arg as GalleryDetailFragment.Arg
            arguments = bundleOf("targetUri" to detail.targetUri, "picsUri" to ArrayList(detail.picsUri))
        }
    }
}
