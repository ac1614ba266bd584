package app.camera.fragment

/** The square mode: the photo mode at 1:1, with flash and timer but no ratio control. */
class SquareCameraFragment : NormalCameraFragment() {
    override val flags = 10

    override val currentConfig get() = super.currentConfig.apply { aspectMode = 2 }
}
