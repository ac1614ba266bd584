package app.list

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View

/**
 * Laid over the whole camera screen while a snapshot transition runs: it takes every touch, so no
 * control is used until the transition has removed it.
 */
class CameraPreview(context: Context) : View(context) {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = true
}
