/*
 * Catches a finger lifted over a URLSpan in a TextView and passes the span's URL to the
 * LinkClickListener instead of opening it, consuming the event.
 */
package app.blur

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Hands a tapped link's URL to the listener instead of opening it.
 */
class ClickableLinkMovementMethod(private val listener: LinkClickListener) : LinkMovementMethod() {

    fun interface LinkClickListener {
        fun onLinkClicked(url: String)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val layout = widget.layout ?: return false
            // Padding is removed and scroll added, so the offset found is the text under the
            // finger even in a scrolled view.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val link = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            if (link != null) {
                listener.onLinkClicked(link.url)
                return true
            }
        }
        // Other actions, and ups over no link, get LinkMovementMethod's own handling.
        return super.onTouchEvent(widget, buffer, event)
    }
}
