/*
 * Inflates the gallery overview layout with no parent and wraps it. The layout's root is itself
 * the list, so both fields hold the same view.
 */
package com.torteren.camera.databinding

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.torteren.camera.R

/** View binding of fragment_gallery_overall, as view binding would generate it. */
class FragmentGalleryOverallBinding(val root: RecyclerView, val recyclerView: RecyclerView) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentGalleryOverallBinding {
            // With no parent, the root's layout params from the XML are not applied here; whoever
            // adds the view supplies them.
            val view = inflater.inflate(R.layout.fragment_gallery_overall, null, false) as RecyclerView
            return FragmentGalleryOverallBinding(view, view)
        }
    }
}
