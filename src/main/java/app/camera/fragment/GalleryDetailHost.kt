package app.camera.fragment

/** What the gallery's video helpers hold of the detail fragment. */
class GalleryDetailHost(val fragment: GalleryDetailFragment)
