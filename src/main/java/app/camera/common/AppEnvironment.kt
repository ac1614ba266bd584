package app.camera.common

import android.app.ActivityManager

object AppEnvironment {
    /**
     * Prompts such as the rating dialog are for a real user: none is shown while a monkey test
     * drives the device.
     */
    fun isEligible(): Boolean = !ActivityManager.isUserAMonkey()
}
