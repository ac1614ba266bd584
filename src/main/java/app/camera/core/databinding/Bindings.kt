/*
 * Holds typed references to the splash, web view and settings layouts' views. The splash and web
 * view bindings inflate their layout and look each view up once by id.
 */
package app.camera.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.torteren.camera.R

// View bindings of layouts, as view binding would generate them.

/** activity_splash */
class ActivitySplashBinding(val root: ConstraintLayout, val startButton: Button, val description: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding {
            // With no parent, the root's own layout attributes are not applied until the caller
            // attaches it.
            val view = inflater.inflate(R.layout.activity_splash, null, false)
            // The cast throws if the layout's top view is not a ConstraintLayout. A missing id
            // gives null, which fails the constructor's non-null parameters.
            return ActivitySplashBinding(view as ConstraintLayout, view.findViewById(R.id.startButton), view.findViewById(R.id.description))
        }
    }
}

/** activity_web_view */
class ActivityWebViewBinding(val root: LinearLayout, val container: FrameLayout, val toolBar: Toolbar) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWebViewBinding {
            val view = inflater.inflate(R.layout.activity_web_view, null, false)
            return ActivityWebViewBinding(view as LinearLayout, view.findViewById(R.id.container), view.findViewById(R.id.toolBar))
        }
    }
}

/** activity_setting */
class SettingBinding(val root: ConstraintLayout, val listView: RecyclerView, val toolBar: Toolbar)
