package app.camera.fragment

import androidx.fragment.app.Fragment

/**
 * The app's fragments. A fragment's name is one value read under several names; a subclass
 * overrides whichever its code uses, and fragmentTag() is the tag it is added under.
 */
abstract class BaseFragment : Fragment() {
    open fun getLayoutId() = 0
    open fun getLogTag(): String = javaClass.simpleName
    open fun getName() = getLogTag()
    open val fragmentName get() = getName()
    open val title get() = fragmentName
    fun fragmentTag() = title
}
