/*
 * Saves bitmap on the IO dispatcher through Camera1Config.saveBitmap, using the orientation read
 * before launch. Once the save callback runs, it recycles bmp, and on a non-null uri it scans the
 * file and publishes the uri to savedUris.
 */
package app.camera.fragment

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun imageCaptureCoroutine(bitmap: Bitmap, instance: GPUVideoRecorderFragment, bmp: Bitmap) {
    val viewModel = instance.configViewModel
    val orientation = instance.orientation
    viewModel.viewModelScope.launch(Dispatchers.IO) {
        Camera1Config.saveBitmap(viewModel, { uri ->
            bmp.recycle()
            if (uri != null) {
                instance.scanMediaFile(uri)
                instance.configViewModel.savedUris.value = uri
            }
        }, bitmap, orientation)

    }
}
