/*
 * Items are string resource ids, and the ids double as their own identity. A row's colour is
 * chosen from selectedPosition when it is bound, and a tap reports the row's current position
 * through TabClickListener.
 */
package app.list

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

fun interface TabClickListener {
    fun onTabSelected(position: Int)
}

/**
 * The camera screen's tab strip: one page a text resource; the selected one is highlighted and a
 * tap on a tab reports its position.
 */
class SimpleTextAdapter(private val listener: TabClickListener) :
    ListAdapter<Int, SimpleTextAdapter.TextViewHolder>(object : DiffUtil.ItemCallback<Int>() {
        /**
         * An item is its resource id, so two items are the same item exactly when their contents
         * match.
         */
        override fun areItemsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
        override fun areContentsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
    }) {

    // Setting this repaints nothing by itself; a row takes the new colour only when it is bound
    // again.
    var selectedPosition = 0

    class TextViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextViewHolder(TextView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        gravity = Gravity.CENTER
    })

    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
        // The Int overload of setText, so each item must be a valid string resource.
        holder.textView.setText(getItem(position))
        holder.textView.setTextColor(if (position == selectedPosition) Color.YELLOW else Color.WHITE)
        // The position is read at tap time, so a row that has moved reports where it is now; a row
        // that has already left the adapter reports NO_POSITION.
        holder.textView.setOnClickListener { listener.onTabSelected(holder.bindingAdapterPosition) }
    }
}

typealias TextAdapter = SimpleTextAdapter
