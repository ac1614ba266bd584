/*
 * Reads the view's full measured area with glReadPixels, reorders rows and channels into a second
 * array, and builds an ARGB_8888 bitmap from it. That bitmap, or null after a GLException, is
 * handed to the callback through the fragment's lifecycle scope.
 */
package app.camera.fragment

import android.graphics.Bitmap
import android.opengl.GLException
import android.opengl.GLSurfaceView
import android.util.Log
import androidx.lifecycle.lifecycleScope
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL10

/** Reads the current GL surface into a bitmap; must run on the GL thread. */
class SplashSubmitTask(
    private val glView: GLSurfaceView,
    private val fragment: GPUVideoRecorderFragment,
    private val callback: (Bitmap?) -> Unit
) : Runnable {

    override fun run() {
        val egl = EGLContext.getEGL() as EGL10
        val gl = egl.eglGetCurrentContext().gl as GL10
        val w = glView.measuredWidth
        val h = glView.measuredHeight
        val bitmapBuffer = IntArray(w * h)
        val bitmapSource = IntArray(w * h)
        val intBuffer = IntBuffer.wrap(bitmapBuffer)
        intBuffer.position(0)
        var bitmap: Bitmap? = null
        try {
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer)
            var offset1: Int
            var offset2: Int
            // flip the rows vertically and swap the red and blue channels
            for (i in 0 until h) {
                offset1 = i * w
                // Row i of the read buffer lands at row h - i - 1; with h 4, row 0 goes to row 3
                // and row 3 to row 0.
                offset2 = (h - i - 1) * w
                for (j in 0 until w) {
                    val texturePixel = bitmapBuffer[offset1 + j]
                    // Keeps bits 24-31 and 8-15 (-0xff0100 is 0xff00ff00) and swaps bits 0-7 with
                    // 16-23, e.g. 0x80112233 becomes 0x80332211.
                    val blue = texturePixel shr 16 and 0xff
                    val red = texturePixel shl 16 and 0x00ff0000
                    val pixel = texturePixel and -0xff0100 or red or blue
                    bitmapSource[offset2 + j] = pixel
                }
            }
            bitmap = Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888)
        } catch (e: GLException) {
            Log.e("CreateBitmap", "createBitmapFromGLSurface: " + e.message, e)
        }
        val result = bitmap
        // launchWhenStarted holds the callback until the fragment is at least started, so a frame
        // read while stopped is delivered later.
        fragment.lifecycleScope.launchWhenStarted {
            callback(result)
        }
    }

}
