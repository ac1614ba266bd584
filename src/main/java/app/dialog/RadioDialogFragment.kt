/*
 * A single-choice list dialog. It renders options in a vertical RecyclerView and marks the row at
 * selectedIndex. A row tap reads the row's position from a view tag, stores it, reports it to
 * listener, redraws the list and dismisses. A tap on the root that reaches its own click listener
 * only dismisses, with no callback.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.blur.ArgDelegate
import app.databinding.RadioBinding
import com.torteren.camera.R

class RadioDialogFragment : BaseDialogFragment() {

    private val titleDelegate = ArgDelegate<String>()
    private val optionsDelegate = ArgDelegate<List<String>>()

    private var dialogTitle by titleDelegate
    private var options by optionsDelegate
    /**
     * -1 marks no row, since no adapter position equals it. Any value outside 0 until options.size
     * behaves the same way.
     */
    private var selectedIndex: Int = -1

    /**
     * This is private and set only through newInstance.
     */
    private var listener: OnOptionSelectedListener? = null

    private val binding: RadioBinding by lazy {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_radio, null, false)
        // Id of the first required child that could not be found
        var missingId = R.id.dialog
        val dialog = view.findViewById<CardView>(R.id.dialog)
        if (dialog != null) {
            missingId = R.id.dialogTitle
            val dialogTitle = view.findViewById<TextView>(R.id.dialogTitle)
            if (dialogTitle != null) {
                missingId = R.id.listView
                val listView = view.findViewById<RecyclerView>(R.id.listView)
                if (listView != null) {
                    // The root must be a ConstraintLayout, or the cast throws.
                    val root = view as ConstraintLayout
                    return@lazy RadioBinding(root, dialog, dialogTitle, listView, root)
                }
            }
        }
        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(missingId)))
    }

    private val onItemClickListener = View.OnClickListener {
        // The tag holds the position written at bind time. Example: tapping the third row reads 2,
        // and the listener receives onOptionSelected(2).
        selectedIndex = (it.getTag(R.id.view_tag) as Int)
        listener?.onOptionSelected(selectedIndex)
        // The redraw updates the icons' selected state before the dialog closes.
        binding.listView.adapter?.notifyDataSetChanged()
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.dialogTitle.text = dialogTitle
        // The list is vertical and not reversed, so option 0 is at the top.
        binding.listView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.listView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = options[position]

                with(holder as RadioViewHolder) {
                    contentView.text = item
                    containerView.setOnClickListener(onItemClickListener)
                    // The tag is rewritten on every bind, so a recycled row always carries its
                    // current position.
                    containerView.setTag(R.id.view_tag, position)
                    // Exactly one icon is selected when selectedIndex is a valid position, and
                    // none otherwise.
                    iconView.isSelected = selectedIndex == position
                }
            }

            override fun getItemCount(): Int {
                // The row count follows the options list directly, so an empty list shows only the
                // title.
                return options.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return RadioViewHolder(
                    LayoutInflater.from(requireContext())
                        .inflate(R.layout.view_radio_button_item, parent, false)
                )
            }
        }

        // This dismisses without calling listener, so the last reported index stays unchanged.
        binding.root.setOnClickListener { dismiss() }
    }

    class RadioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: View by lazy { itemView.findViewById<View>(R.id.icon) }
        val containerView: View by lazy { itemView.findViewById<View>(R.id.container) }
        val contentView: TextView by lazy { itemView.findViewById<TextView>(R.id.content) }
    }

    companion object {
        /**
         * Sets the title, options, preselected row and listener before the fragment is shown.
         */
        fun newInstance(
            title: String,
            items: List<String>,
            selectedIndex: Int,
            listener: OnOptionSelectedListener?
        ): RadioDialogFragment {
            val f = RadioDialogFragment()
            f.dialogTitle = title
            f.options = items
            f.selectedIndex = selectedIndex
            f.listener = listener
            return f
        }
    }
}
