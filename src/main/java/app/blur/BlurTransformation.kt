/*
 * Blurs a bitmap for Glide by working on a copy of its pixels in an int array. transform reads the
 * pixels out, blurs the rows and then the columns, twice over, and writes the result into a pooled
 * ARGB_8888 bitmap. The radius goes into the disk cache key, equals and hashCode, so blurs of
 * different radii are cached apart.
 */
package app.blur

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Blurs a bitmap with a box blur of the given radius, run twice in each direction.
 */
class BlurTransformation(context: Context, private val radius: Int = 4) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        val pixels = IntArray(width * height)
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height)
        repeat(2) {
            // Rows: each run is width pixels, 1 apart, and runs start width apart. The next line
            // swaps these to walk the columns.
            blur(pixels, width, height, 1, width)
            blur(pixels, height, width, width, 1)
        }
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, width, 0, 0, width, height)
        return result
    }

    /** Averages each run of [length] pixels, [step] apart, over 2 * radius + 1 neighbours; there are
     * [lines] runs, [lineStep] apart. */
    private fun blur(pixels: IntArray, length: Int, lines: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            val start = l * lineStep
            // The run is copied out first, so each average reads the values from before this pass
            // and not ones already written.
            for (i in 0 until length) line[i] = pixels[start + i * step]
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0
                // The window is clipped at both ends, so n shrinks there. With radius 4 and length
                // 10, i = 0 averages indices 0 to 4 (n = 5), and i = 5 averages 1 to 9 (n = 9).
                val from = maxOf(0, i - radius)
                val to = minOf(length - 1, i + radius)
                for (j in from..to) {
                    val p = line[j]
                    // ushr keeps alpha's top bit from spreading a sign. The other channels are
                    // masked to 0 to 255 before summing.
                    a += p ushr 24; r += p shr 16 and 0xff; g += p shr 8 and 0xff; b += p and 0xff
                }
                val n = to - from + 1
                // Integer division truncates each channel's average.
                pixels[start + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Only the radius varies in the key, matching what equals compares.
        messageDigest.update("app.blur.BlurTransformation$radius".toByteArray())
    }

    override fun equals(other: Any?) = other is BlurTransformation && other.radius == radius

    override fun hashCode() = radius + 31 * BlurTransformation::class.hashCode()
}
