package app.camera.remote

/**
 * What the app reports about itself: the SIM's mobile country code, the last character of the
 * device id and the version name, as the splash screen last gave them.
 */
object AppConfig {
    var mcc = ""
        private set
    var androidId = ""
        private set
    var versionName = ""
        private set

    fun updateConfig(mcc: String, androidId: String, versionName: String) {
        this.mcc = mcc
        this.androidId = androidId
        this.versionName = versionName
    }
}
