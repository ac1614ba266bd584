/*
 * A full-screen, frameless base dialog that subclasses reuse. It sets the theme and window flags
 * before the dialog is built, so every subclass gets a window without a title and without dim,
 * painted with backgroundColor. It also offers one dismissal helper that can report a confirmation
 * to a ConsentCallback.
 */
package app.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.torteren.camera.R

open class BaseDialogFragment : DialogFragment() {

    // Semi-transparent black (0xAA000000)
    open val backgroundColor = 2852126720L.toInt()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This runs before the super call because super builds the dialog with the style's theme.
        setStyle(STYLE_NO_FRAME, R.style.App_Dialog_FullScreen)
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(false)
            window?.run {
                // With dim at zero, the shading comes only from the window's own color drawable.
                setDimAmount(0f)
                setBackgroundDrawable(ColorDrawable(backgroundColor))
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            }
        }
    }

    /**
     * Closes the dialog. A confirmed one (cancelable true) reports to state, the ConsentCallback
     * that waits for it.
     */
    fun dismissDialog(cancelable: Boolean, state: Any?) {
        dismissAllowingStateLoss()
        // The safe cast means a state that is not a ConsentCallback, or is null, gets no callback
        // at all. The dialog is already dismissed by then.
        if (cancelable) (state as? ConsentCallback)?.onOptionSelected(0)
    }
}
