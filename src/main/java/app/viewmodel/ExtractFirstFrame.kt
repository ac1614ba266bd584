package app.viewmodel

import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

/**
 * Shows a finished recording on the thumbnail: its first frame, or the file itself when no frame
 * can be read from it. Runs off the main thread.
 */
class ExtractFirstFrame(private val viewModel: CameraViewModel, private val path: String) {
    operator fun invoke() {
        val frame = runCatching {
            MediaMetadataRetriever().run {
                setDataSource(path)
                getFrameAtTime(0L).also { release() }
            }
        }.getOrNull()
        if (frame != null) viewModel.recordingFrames.postValue(frame)
        else viewModel.savedUris.postValue(Uri.fromFile(File(path)))
    }
}
