/*
 * Stops the host's timer, cancels and clears its timer job and zeroes elapsed, then posts progress
 * -2 and an IDLE shutter state, each after a 100 ms pause.
 */
package app.camera.fragment

import app.camera.event.CameraUiEvent
import app.camera.state.RecordingState
import kotlinx.coroutines.delay

class CancelTimerJob(private val host: TimerVideoFragment) {

    suspend fun run() {
        host.timer?.stop()
        with(host) {
            timerJob?.cancel()
            timerJob = null
            elapsed = 0
        }
        delay(100L)
        host.configViewModel
            .events
            .postValue(CameraUiEvent.RecordProgressEvent(-2))
        delay(100L)
        host.configViewModel
            .events
            .postValue(CameraUiEvent.ShutterStateEvent(RecordingState.IDLE))
    }

}
