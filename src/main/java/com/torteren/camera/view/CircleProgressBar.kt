/*
 * Each draw paints a full grey ring and then a red arc over it, sized from progress. Setting
 * progress asks for a redraw.
 */
package com.torteren.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A ring around the shutter that fills clockwise from the top as progress goes from 0 to 100. */
class CircleProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var progress = 0
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6 * resources.displayMetrics.density
    }
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // ring inside the view.
        val inset = paint.strokeWidth / 2
        bounds.set(inset, inset, width - inset, height - inset)
        paint.color = Color.DKGRAY
        canvas.drawArc(bounds, 0f, 360f, false, paint)
        paint.color = Color.RED
        // The arc starts at -90°, the top, and sweeps clockwise. Progress 25 gives 90°, and values
        // outside 0–100 are clamped, so 150 draws the full ring.
        canvas.drawArc(bounds, -90f, 360f * progress.coerceIn(0, 100) / 100, false, paint)
    }
}
