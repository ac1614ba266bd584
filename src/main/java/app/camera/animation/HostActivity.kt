package app.camera.animation

/** An activity that shows a photo picked from the gallery grid. */
interface HostActivity {
    fun onGalleryResult(targetUriStr: String, picsUriList: List<String>)
}
