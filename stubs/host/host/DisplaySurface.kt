// Stand-in for the display's side of a SurfaceView, which Robolectric leaves without a surface:
// the view's holder has a surface, reports it created once the view is attached, and reports it
// changed to the size the app fixes, as the window compositor would. CameraX's preview draws into
// it. Installed for every Robolectric run through robolectric.properties.
package host

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
open class DisplaySurface : ShadowSurfaceView() {
    private val holder = DisplayHolder()

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        holder.attach()
    }

    class DisplayHolder : FakeSurfaceHolder() {
        /** Valid in both graphics modes: in native graphics, a surface of no native object reports itself invalid. */
        private val displaySurface by lazy { object : Surface(SurfaceTexture(0)) { override fun isValid() = true } }
        private var size: Pair<Int, Int>? = null
        private var created = false

        override fun getSurface(): Surface = displaySurface

        override fun setFixedSize(width: Int, height: Int) {
            size = width to height
            if (created) emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
        }

        fun attach() {
            created = true
            callbacks.toList().forEach { it.surfaceCreated(this) }
            size?.let { (width, height) -> emitSurfaceChanged(PixelFormat.RGBA_8888, width, height) }
        }
    }
}

/** A GLSurfaceView's surface, which nothing here renders into: its GL thread does not run. */
@Implements(GLSurfaceView::class)
class DisplayGLSurface : DisplaySurface() {
    @Implementation
    override fun onAttachedToWindow() = Unit

    @Implementation
    protected fun onPause() = Unit

    @Implementation
    protected fun onResume() = Unit
}
