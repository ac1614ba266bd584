/*
 * A one-button prompt dialog whose title, message and button label are held in ArgDelegate-backed
 * properties. They are set through newInstance before showing. onViewCreated copies them into a
 * lazily built, validated view tree and hides the title or message when it is empty. The button
 * reports 0 to listener. The dialog cannot be cancelled by back or an outside touch.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import app.blur.ArgDelegate
import app.databinding.PermissionBinding
import com.torteren.camera.R

class PermissionDialogFragment : BaseDialogFragment() {

    private val titleDelegate = ArgDelegate<String>()
    private val messageDelegate = ArgDelegate<String>()
    private val ctaDelegate = ArgDelegate<String>()

    /**
     * These are read in onViewCreated, so they must be set before the view is created.
     */
    private var title by titleDelegate
    private var msg by messageDelegate
    private var cta by ctaDelegate

    var listener: OnOptionSelectedListener? = null

    private val binding: PermissionBinding by lazy {
        // requireContext throws if the fragment is not attached when the binding is first read.
        val v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_permission_request, null, false)
        // Id of the first required child that could not be found
        var missingId = R.id.dialogButton
        val dialogButton = v.findViewById<AppCompatButton>(R.id.dialogButton)
        if (dialogButton != null) {
            missingId = R.id.dialogIcon
            val dialogIcon = v.findViewById<ImageView>(R.id.dialogIcon)
            if (dialogIcon != null) {
                missingId = R.id.dialogMessage
                val dialogMessage = v.findViewById<TextView>(R.id.dialogMessage)
                if (dialogMessage != null) {
                    missingId = R.id.dialogTitle
                    val dialogTitle = v.findViewById<TextView>(R.id.dialogTitle)
                    if (dialogTitle != null) {
                        // The root must be a ConstraintLayout, or the cast throws.
                        return@lazy PermissionBinding(
                            v as ConstraintLayout, dialogButton, dialogIcon, dialogMessage, dialogTitle
                        )
                    }
                }
            }
        }
        // The message names the first required child, in lookup order, that the layout lacks.
        throw NullPointerException("Missing required view with ID: ".plus(v.resources.getResourceName(missingId)))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.dialogTitle.let {
            // An empty title gives GONE, so the view takes no space and the message moves up.
            it.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            it.text = title
        }
        binding.dialogMessage.let {
            it.visibility = if (msg.isEmpty()) View.GONE else View.VISIBLE
            it.text = msg
        }
        // The label is set even when empty, and the button always stays visible.
        binding.dialogButton.text = cta
        binding.dialogButton.setOnClickListener {
            listener?.onOptionSelected(0)
        }
        // The dialog is null when the fragment is not shown as a dialog, and then this block is
        // skipped. Otherwise only the button leads to a callback.
        dialog?.also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }
    }

    companion object {
        /**
         * Creates the fragment and stores all three strings through the delegates before it is
         * shown.
         */
        fun newInstance(title: String, msg: String, cta: String): PermissionDialogFragment {
            val f = PermissionDialogFragment()
            f.title = title
            f.msg = msg
            f.cta = cta
            return f
        }
    }
}
