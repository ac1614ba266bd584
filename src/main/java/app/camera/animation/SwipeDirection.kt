package app.camera.animation

/** LEFT moves to the next page, RIGHT to the one before. */
enum class SwipeDirection {
    LEFT, RIGHT
}
