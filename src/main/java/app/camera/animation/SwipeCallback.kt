package app.camera.animation

/**
 * Ends a swipe's transition: pageIndex 0 moves the pager to the next page, 1 to the one before,
 * without animation.
 */
class SwipeCallback(private val pageIndex: Int, private val parent: SwipeBitmapAction) : () -> Unit {
    override fun invoke() {
        parent.pager.setCurrentItem(parent.pager.currentItem + if (pageIndex == 0) 1 else -1, false)
    }
}
