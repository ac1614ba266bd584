// Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which no registry here serves: an
// ImageView that reports taps on its picture to an OnPhotoTapListener, with the tap's position as a
// fraction of the picture's size. It does no zooming.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

fun interface OnPhotoTapListener {
    fun onPhotoTap(view: android.widget.ImageView, x: Float, y: Float)
}

class PhotoView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var photoTapListener: OnPhotoTapListener? = null

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val listener = photoTapListener ?: return false
            val drawable = drawable ?: return false
            val bounds = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
            imageMatrix.mapRect(bounds)
            if (!bounds.contains(e.x, e.y)) return false
            listener.onPhotoTap(this@PhotoView, (e.x - bounds.left) / bounds.width(), (e.y - bounds.top) / bounds.height())
            return true
        }
    })

    fun setOnPhotoTapListener(listener: OnPhotoTapListener?) {
        photoTapListener = listener
    }

    override fun onTouchEvent(event: MotionEvent) = tapDetector.onTouchEvent(event) || super.onTouchEvent(event)
}
