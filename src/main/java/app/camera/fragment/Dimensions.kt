/*
 * Converts dp to pixels by system display density; dpi truncates.
 */
package app.camera.fragment

import android.content.res.Resources

/** dp to pixels */
val Float.dp: Float get() = this * Resources.getSystem().displayMetrics.density
val Int.dpi: Int get() = toFloat().dp.toInt()
