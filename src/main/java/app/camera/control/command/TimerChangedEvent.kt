package app.camera.control.command

import app.camera.event.CameraEvent

/** The timer panel's choice, in seconds. */
class TimerChangedEvent(level: Int) : CameraEvent.TimerChangedEvent(level)
