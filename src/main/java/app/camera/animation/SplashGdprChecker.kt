/*
 * Suspends for 500 ms without blocking, then launches the camera app from the splash activity.
 */
package app.camera.animation

import com.torteren.camera.activity.SplashActivity
import kotlinx.coroutines.delay

internal class SplashGdprChecker(private val activity: SplashActivity) {
    suspend fun check() {
        delay(500)
        activity.launchCameraApp()
    }
}
