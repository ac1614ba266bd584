package app.camera.common

import android.app.Application

/**
 * The running application, for code that has no context of its own. Set once in
 * AppApplication.onCreate.
 */
object AppContext {
    lateinit var application: Application
}
