// Stand-in for the phone's media hardware that a video recording needs, which Robolectric lacks:
// the cameras' encoder profiles, an H.264 video encoder that takes a surface and sends one plain
// encoded frame per frame period (a key frame at the start, at each I-frame interval and when
// asked), an AAC audio encoder (Robolectric's byte-buffer codec), a microphone that gives silent
// PCM at its sample rate, and free storage. Robolectric's muxer writes the samples to the file.
// Frames and sound are stamped with System.nanoTime(), the clock CameraX's encoders run on, so a
// recording runs in real time. Installed with the cameras; its shadows through robolectric.properties.
package host

import android.media.AudioRecordingConfiguration
import android.media.CamcorderProfile
import android.media.EncoderProfiles
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object VideoEncoders {
    const val VIDEO = "host.video.avc.encoder"
    const val AUDIO = "host.audio.aac.encoder"

    /** each quality the cameras record in, with its frame size */
    private val qualities = mapOf(
        CamcorderProfile.QUALITY_2160P to (3840 to 2160), CamcorderProfile.QUALITY_1080P to (1920 to 1080),
        CamcorderProfile.QUALITY_720P to (1280 to 720), CamcorderProfile.QUALITY_480P to (640 to 480),
        CamcorderProfile.QUALITY_HIGH to (3840 to 2160), CamcorderProfile.QUALITY_LOW to (640 to 480)
    )

    fun install() {
        for (camera in 0..1) for ((quality, size) in qualities) {
            ShadowCamcorderProfile.addProfile(camera, quality, ShadowCamcorderProfile.createProfile(
                0, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, size.first * size.second * 4, 30,
                size.first, size.second, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1
            ))
        }
        ShadowMediaCodecList.addCodec(codec(VIDEO, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160)) {
            setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }))
            setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
        })
        ShadowMediaCodecList.addCodec(codec(AUDIO, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2)) {
            setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC }))
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        // the microphone: silence, given as fast as it is spoken
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    val size = minOf(buffer.remaining(), sizeInBytes)
                    Thread.sleep(size * 1000L / (record.sampleRate * record.channelCount * 2))
                    return size
                }
            }
        }
        // a 16 GB storage, half of it free
        ShadowStatFs.registerStats("/", 4_000_000, 2_000_000, 2_000_000)
    }

    private fun codec(name: String, format: MediaFormat, capabilities: MediaCodecInfoBuilder.CodecCapabilitiesBuilder.() -> Unit) =
        MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setIsHardwareAccelerated(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true).apply(capabilities).build()
        ).build()
}

/** Each camera's encoder profiles, from the camcorder profiles that VideoEncoders registers. */
@Implements(CamcorderProfile::class)
class CameraEncoderProfiles : ShadowCamcorderProfile() {
    companion object {
        @JvmStatic
        @Implementation
        fun native_get_camcorder_profiles(cameraId: Int, quality: Int, advanced: Boolean): EncoderProfiles? {
            val profile = CamcorderProfile.get(cameraId, quality) ?: return null
            val video = ReflectionHelpers.callConstructor(
                EncoderProfiles.VideoProfile::class.java, *ints(profile.videoCodec, profile.videoFrameWidth, profile.videoFrameHeight,
                    profile.videoFrameRate, profile.videoBitRate, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)
            )
            val audio = ReflectionHelpers.callConstructor(
                EncoderProfiles.AudioProfile::class.java, *ints(profile.audioCodec, profile.audioChannels, profile.audioSampleRate,
                    profile.audioBitRate, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            )
            return ReflectionHelpers.callConstructor(
                EncoderProfiles::class.java, *ints(profile.duration, profile.fileFormat),
                ClassParameter.from(Array<EncoderProfiles.VideoProfile>::class.java, arrayOf(video)),
                ClassParameter.from(Array<EncoderProfiles.AudioProfile>::class.java, arrayOf(audio))
            )
        }

        private fun ints(vararg values: Int) = values.map { ClassParameter.from(Int::class.javaPrimitiveType, it) }.toTypedArray()
    }
}

/**
 * Robolectric's codecs, and the video encoder: fed by a surface, it sends a frame each frame period
 * while started, and the end of the stream once its input ends.
 */
@Implements(MediaCodec::class)
class VideoEncoder : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    private val video get() = codec.name == VideoEncoders.VIDEO
    private var frames: Thread? = null
    private var frameRate = 30
    private var keyFrameInterval = 1f
    @Volatile
    private var keyFrameAsked = false
    @Volatile
    private var endOfStream = false
    private val buffers = Array(4) { ByteBuffer.allocateDirect(FRAME.size) }
    private val released = LinkedBlockingQueue(buffers.indices.toList())

    private var canonicalName: String? = null

    /** A codec asked for by type is the first of the list's codecs for it. */
    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        canonicalName = if (!nameIsType) name else MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .firstOrNull { it.isEncoder == encoder && it.supportedTypes.any { type -> type.equals(name, true) } }?.name
    }

    @Implementation
    protected fun getCanonicalName() = canonicalName

    @Implementation
    protected fun getCodecInfo(): MediaCodecInfo =
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.first { it.name == canonicalName }

    override fun native_configure(keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: android.media.MediaCrypto?, descrambler: Any?, flags: Int) {
        super.native_configure(keys, values, surface, crypto, descrambler, flags)
        val format = keys.orEmpty().zip(values.orEmpty()).toMap()
        (format[MediaFormat.KEY_FRAME_RATE] as? Number)?.let { frameRate = it.toInt() }
        (format[MediaFormat.KEY_I_FRAME_INTERVAL] as? Number)?.let { keyFrameInterval = it.toFloat() }
    }

    @Implementation
    override fun native_start() {
        super.native_start()
        if (!video) return
        endOfStream = false
        frames = thread(isDaemon = true, name = "video encoder") {
            val period = 1_000_000_000L / frameRate
            var lastKeyFrame = 0L
            try {
                while (true) {
                    Thread.sleep(period / 1_000_000)
                    val index = released.poll() ?: continue // the app holds every buffer: the frame is dropped
                    val now = System.nanoTime()
                    if (endOfStream) {
                        send(index, 0, now / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        break
                    }
                    val keyFrame = lastKeyFrame == 0L || keyFrameAsked || now - lastKeyFrame >= keyFrameInterval * 1e9
                    if (keyFrame) {
                        keyFrameAsked = false
                        lastKeyFrame = now
                    }
                    buffers[index].clear().put(FRAME).flip()
                    send(index, FRAME.size, now / 1000, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                }
            } catch (e: InterruptedException) {
                // stopped
            }
        }
    }

    private fun end() {
        frames?.interrupt()
        frames?.join()
        frames = null
    }

    /** The input has ended: the next frame is the end of the stream. */
    @Implementation
    protected fun signalEndOfInputStream() {
        endOfStream = true
    }

    private fun send(index: Int, size: Int, timeUs: Long, flags: Int) {
        val info = MediaCodec.BufferInfo().apply { set(0, size, timeUs, flags) }
        ReflectionHelpers.callInstanceMethod<Any?>(
            MediaCodec::class.java, codec, "postEventFromNative", ClassParameter.from(Int::class.javaPrimitiveType, 1),
            ClassParameter.from(Int::class.javaPrimitiveType, 2), ClassParameter.from(Int::class.javaPrimitiveType, index),
            ClassParameter.from(Any::class.java, info)
        )
    }

    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) keyFrameAsked = true
    }

    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer? =
        if (video && !input) buffers.getOrNull(index) else super.getBuffer(input, index)

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (video) released.offer(index) else super.releaseOutputBuffer(index, render)
    }

    @Implementation
    protected fun native_stop() = end()

    @Implementation
    protected fun native_reset() = end()

    @Implementation
    protected fun native_release() = end()

    companion object {
        private val FRAME = ByteArray(64) { it.toByte() }

        @JvmStatic
        @Implementation
        fun native_createPersistentInputSurface(): Surface =
            ReflectionHelpers.callConstructor(Class.forName("android.media.MediaCodec\$PersistentSurface").asSubclass(Surface::class.java))
    }
}

/** The microphone's recording monitor: no other app silences this one. */
@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
class RecordingMonitor {
    @Implementation
    fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null
}
