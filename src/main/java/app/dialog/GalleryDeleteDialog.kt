/*
 * Shows a confirmation dialog with cancel and OK buttons and reports the choice through
 * dismissDialog. The binding is built lazily the first time onCreateView asks for the root view.
 * The click listeners are then attached in onViewCreated. The callback held in state is read only
 * when a button is tapped.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout

import app.databinding.GalleryDeleteBinding

import com.torteren.camera.R

class GalleryDeleteDialog : BaseDialogFragment() {
    // Inflates the layout and binds its views; fails when a required view is missing.
    private val binding by lazy {
        // Inflated without a parent, so the one view is kept and reused for this fragment.
        // requireContext means the first access must come after the fragment is attached.
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_gallery_delete, null, false)
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val cancel = view.findViewById<AppCompatButton>(R.id.cancel) ?: missing(R.id.cancel)
        val dialogContent = view.findViewById<LinearLayout>(R.id.dialogContent) ?: missing(R.id.dialogContent)
        val dialogTitle = view.findViewById<TextView>(R.id.dialogTitle) ?: missing(R.id.dialogTitle)
        val ok = view.findViewById<AppCompatButton>(R.id.ok) ?: missing(R.id.ok)
        // The root view is cast to ConstraintLayout, so a layout with any other root type throws
        // ClassCastException here.
        GalleryDeleteBinding(view as ConstraintLayout, cancel, dialogContent, dialogTitle, ok)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Cancel passes cancelable = false and OK passes true; both hand over the same state
        // object.
        binding.cancel.setOnClickListener {
            dismissDialog(cancelable = false, state = state)
        }
        binding.ok.setOnClickListener {
            dismissDialog(cancelable = true, state = state)
        }
    }

    /**
     * Read at tap time, so setting it any time before a button is tapped is enough; a null value
     * is passed to dismissDialog unchanged.
     */
    var state: ConsentCallback? = null
}
