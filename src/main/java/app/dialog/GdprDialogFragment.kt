/*
 * A full-screen consent dialog that pages through two HTML texts. It keeps the heading in sync
 * with the visible page and shows a tab strip as the page indicator. The view tree is inflated
 * lazily and checked child by child, and the same binding serves onCreateView and onViewCreated.
 * User actions only go out through listener: the button sends 0 and a back key release sends
 * KEYCODE_BACK. Neither path dismisses the dialog here.
 */
package app.dialog

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.databinding.GdprBinding
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.torteren.camera.R

class GdprDialogFragment : BaseDialogFragment() {

    /**
     * Pairs the heading string resource with the body string resource for one page.
     */
    data class Content(@StringRes val titleRes: Int, @StringRes val contentRes: Int)

    /**
     * List order is page order: page i takes its title from contents[i] and its body from the
     * adapter's item i.
     */
    private val contents = listOf(
        Content(R.string.dialog_gdpr_title_1, R.string.dialog_gdpr_content_1),
        Content(R.string.dialog_gdpr_title_2, R.string.dialog_gdpr_content_2)
    )

    /**
     * Events that arrive while this is null are dropped without error.
     */
    var listener: OnOptionSelectedListener? = null

    /**
     * The layout is inflated on first access, from onCreateView, and uses the fragment's context.
     * Each required child is looked up in a fixed order.
     */
    private val binding: GdprBinding by lazy {
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_gdpr, null, false)
        // Id of the first required child that could not be found
        var missingId = R.id.button
        val button = v.findViewById<AppCompatButton>(R.id.button)
        if (button != null) {
            missingId = R.id.contentViewPager
            val contentViewPager = v.findViewById<ViewPager2>(R.id.contentViewPager)
            if (contentViewPager != null) {
                missingId = R.id.dialog
                val dialog = v.findViewById<CardView>(R.id.dialog)
                if (dialog != null) {
                    missingId = R.id.dialogHint
                    val dialogHint = v.findViewById<TextView>(R.id.dialogHint)
                    if (dialogHint != null) {
                        missingId = R.id.dialogTitle
                        val dialogTitle = v.findViewById<TextView>(R.id.dialogTitle)
                        if (dialogTitle != null) {
                            missingId = R.id.imageView2
                            val imageView2 = v.findViewById<ImageView>(R.id.imageView2)
                            if (imageView2 != null) {
                                missingId = R.id.viewPagerIndicator
                                val viewPagerIndicator = v.findViewById<TabLayout>(R.id.viewPagerIndicator)
                                if (viewPagerIndicator != null) {
                                    // The root is cast to ConstraintLayout, so a layout with a
                                    // different root type throws ClassCastException here.
                                    return@lazy GdprBinding(
                                        v as ConstraintLayout, button, contentViewPager, dialog, dialogHint,
                                        dialogTitle, imageView2, viewPagerIndicator
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if dialogHint is absent, missingId was last set to R.id.dialogHint, so the
        // message gives that resource name.
        throw NullPointerException("Missing required view with ID: ".plus(v.resources.getResourceName(missingId)))
    }

    private val adapter: GdprContentAdapter by lazy { GdprContentAdapter(this, ContentDiffCallback()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(binding) {
            // The list is submitted before the adapter is attached, so the pager starts with both
            // pages.
            contentViewPager.adapter = adapter.apply { submitList(contents) }
            contentViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(i: Int) {
                    // The title changes only through this callback, indexed by the selected page.
                    binding.dialogTitle.text = getString(contents[i].titleRes)
                }
            })
            // The configure lambda leaves every tab without text or icon, so the strip acts only
            // as a position marker.
            TabLayoutMediator(viewPagerIndicator, contentViewPager) { _, _ -> }
                .attach()
            button.setOnClickListener {
                listener?.onOptionSelected(0)
            }
        }

        // Back key release is reported to the listener with the key code
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only ACTION_UP is handled, so one press gives one report, and key down or repeat
                // events are ignored.
                when (event.action) {
                    KeyEvent.ACTION_UP -> {
                        listener?.onOptionSelected(KeyEvent.KEYCODE_BACK)
                    }
                    else -> Unit
                }
            }
            // Returning false leaves the event unconsumed, so the dialog's default back handling
            // still runs.
            false
        }
    }

    class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The lookup happens on first access and is cached for the life of the holder.
         */
        val contentView: TextView by lazy { itemView.findViewById<TextView>(R.id.content) }
    }
}
