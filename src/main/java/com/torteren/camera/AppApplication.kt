/*
 * Publishes the running Application instance at startup so other code can reach it through a
 * static field.
 */
package com.torteren.camera

import android.app.Application
import app.camera.common.AppContext
import com.bumptech.glide.request.target.ViewTarget

class AppApplication : Application() {

    companion object {
        @JvmStatic lateinit var app : AppApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // Makes Glide keep its request under this id, leaving each view's plain tag free.
        ViewTarget.setTagId(R.id.glide_id)
        AppContext.application = app
    }
}
