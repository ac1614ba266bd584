package app.camera.animation

import android.animation.TimeInterpolator
import android.util.Property
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// The pieces of the camera switch's card flip (ImageLoadListener).

/** Scales a view evenly on both axes. */
class ScaleProperty(type: Class<Float>, name: String) : Property<View, Float>(type, name) {
    override fun get(view: View) = view.scaleX

    override fun set(view: View, value: Float) {
        view.scaleX = value
        view.scaleY = value
    }
}

/** Turns slowly at both ends. */
class RotationInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float) = ((1 - cos(input * PI)) / 2).toFloat()
}

/** Goes to the end value halfway through and back again: the card shrinks while it turns. */
class ScaleInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float) = sin(input * PI).toFloat()
}
