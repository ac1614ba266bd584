/*
 * Lets a list diff match GDPR dialog pages by their title resource and redraw a page only when the
 * whole Content differs.
 */
package app.dialog

import androidx.recyclerview.widget.DiffUtil

class ContentDiffCallback : DiffUtil.ItemCallback<GdprDialogFragment.Content>() {
    override fun areItemsTheSame(oldItem: GdprDialogFragment.Content, newItem: GdprDialogFragment.Content) =
        oldItem.titleRes == newItem.titleRes

    override fun areContentsTheSame(oldItem: GdprDialogFragment.Content, newItem: GdprDialogFragment.Content) =
        oldItem == newItem
}
