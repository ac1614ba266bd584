/*
 * Turns raw sensor angles into one of four DeviceOrientation values and emits to the activity's
 * orientationFlow only when that value changes. The last value is kept in orientation, which
 * starts at PORTRAIT. It is read and written in coroutines launched on the main dispatcher in the
 * activity's lifecycleScope.
 */
package app.camera.animation

import android.content.Context
import android.view.OrientationEventListener
import androidx.lifecycle.lifecycleScope
import app.camera.orientation.DeviceOrientation
import com.torteren.camera.activity.CameraActivity.OrientationHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceOrientationListener(
    private val handler: OrientationHandler,
    context: Context,
    samplingPeriodUs: Int
) : OrientationEventListener(context, samplingPeriodUs) {
    var orientation: DeviceOrientation =
        DeviceOrientation.PORTRAIT

    override fun onOrientationChanged(orientation: Int) {
        handler.activity.lifecycleScope
            .launch(Dispatchers.Main) {
                // Adding 45 centres each band on an axis. For example, 350 gives 35, which is
                // PORTRAIT, and 100 gives 145, which is LANDSCAPE. The unknown value -1 gives 44,
                // so it also reads as PORTRAIT.
                val newOrientation = with((orientation + 45) % 360) {
                    when (this) {
                        in 0..90 -> DeviceOrientation.PORTRAIT
                        in 91..180 -> DeviceOrientation.LANDSCAPE
                        in 181..270 -> DeviceOrientation.PORTRAIT_REVERSE
                        else -> DeviceOrientation.LANDSCAPE_REVERSE
                    }
                }

                if (newOrientation != this@DeviceOrientationListener.orientation) {
                    this@DeviceOrientationListener.orientation =
                        newOrientation
                    handler.activity.orientationFlow.emit(
                        newOrientation
                    )
                }
            }
    }
}
