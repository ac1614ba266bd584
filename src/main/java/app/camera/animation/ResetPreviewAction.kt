package app.camera.animation

/**
 * Action to reset the preview to the target page after the animation completes.
 *
 * It moves the activity's pager to the parent's page index without animation.
 *
 * @property parent The parent callback handler.
 */
class ResetPreviewAction(
    private val parent: ShutterBitmapAction
) : () -> Unit {
    override fun invoke() {
        // false disables smooth scrolling, so the pager jumps straight to pageIndex once the
        // transition ends.
        parent.activity.binding.pager.setCurrentItem(parent.pageIndex, false)
    }
}
