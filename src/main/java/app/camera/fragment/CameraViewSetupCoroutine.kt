/*
 * Rebuilds the fragment's preview surface. It sizes the container to the configured preview ratio,
 * replaces any earlier children with a new GLSurfaceView carrying a gesture listener, hands the
 * view to the optional callback and then stores it on the fragment.
 */
package app.camera.fragment

import android.opengl.GLSurfaceView

internal class CameraViewSetupCoroutine(
    val fragment: GPUVideoRecorderFragment,
    val onSetupCallback: ((GLSurfaceView) -> Unit)?,
) {
    operator fun invoke() {
        fragment.binding.apply {
            fragment.apply {
                applyPreviewRatio(root, glViewContainer.id, currentConfig.previewRatio)
            }
            glViewContainer.apply {
                // Clearing first keeps a single surface in the container when setup runs again.
                removeAllViews()
                val surfaceView = GLSurfaceView(this.context.applicationContext)
                val onTouchListener = CameraGestureListener(this, this@CameraViewSetupCoroutine)
                surfaceView.setOnTouchListener(onTouchListener)
                addView(surfaceView)
                onSetupCallback?.invoke(surfaceView)
                fragment.glView = surfaceView
            }
        }
    }
}
