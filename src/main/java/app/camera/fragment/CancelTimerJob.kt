package app.camera.fragment

import kotlinx.coroutines.delay

class CancelTimerJob(private val host: TimerVideoFragment) {

    suspend fun run() {
        host.timer?.C()
        with(host) {
            timerJob?.cancel()
            timerJob = null
            elapsed = 0
        }
        // The gaps keep postValue from merging the -2 reset and the idle state into one delivered
        // value.
        delay(100L)
        host.flags
            .events
            .postValue(CameraEvent2.TimerChangedEvent(-2))
        delay(100L)
        host.flags
            .events
            .postValue(CameraEvent2.ShutterStateEvent(RegionCodes.IDLE))
    }

}
