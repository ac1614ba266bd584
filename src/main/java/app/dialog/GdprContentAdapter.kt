/*
 * Feeds GdprDialogFragment's ViewPager2 one page per Content. Each page shows the body string
 * parsed as HTML. Its links are routed through a TermsLinkListener that keeps this adapter, so a
 * click can reach the fragment's context.
 */
package app.dialog

import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.blur.ClickableLinkMovementMethod
import com.torteren.camera.R

class GdprContentAdapter(
    val fragment: GdprDialogFragment,
    callback: DiffUtil.ItemCallback<GdprDialogFragment.Content>
) : ListAdapter<GdprDialogFragment.Content, RecyclerView.ViewHolder>(callback) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // The cast holds because onCreateViewHolder creates only ContentViewHolder.
        with(holder as GdprDialogFragment.ContentViewHolder) {
            // Legacy mode parses the resource text as HTML, so tags in the string become spans.
            contentView.text = Html.fromHtml(fragment.getString(item.contentRes), Html.FROM_HTML_MODE_LEGACY)
            // A new movement method is attached on every bind, so a recycled holder never keeps a
            // stale listener.
            contentView.movementMethod = ClickableLinkMovementMethod(TermsLinkListener(this@GdprContentAdapter))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GdprDialogFragment.ContentViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.view_gdpr_content, parent, false)
        )
    }
}
