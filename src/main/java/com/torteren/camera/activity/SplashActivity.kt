/*
 * Acts as the app's entry screen: on first run it records the real screen size, then either waits
 * for consent or goes straight to the camera once consent is recorded. Consent is collected in one
 * of two ways: a start button with inline EULA and privacy links, or a consent dialog for GDPR
 * regions. Separately, a one-time probe checks AVC encoders and each front and rear camera, stores
 * 60 fps and 4K flags in AppPreferences, and writes JSON resolution reports to the files
 * directory. launchCameraApp hands region, ID and version data to AppConfig, then starts
 * CameraActivity and finishes this activity.
 */
package com.torteren.camera.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.torteren.camera.AppApplication
import com.torteren.camera.R
import app.camera.CameraConfig
import app.camera.core.RegionCodes
import app.camera.core.databinding.ActivitySplashBinding
import app.dialog.GdprDialogFragment
import app.camera.datastore.AppPreferences
import app.camera.animation.ConsentResultListener
import app.camera.animation.PrivacyPolicySpan
import app.camera.animation.SplashStartClickListener
import app.camera.animation.TermsOfServiceSpan
import app.camera.remote.AppConfig
import java.io.File
import java.util.Locale
import java.util.UUID

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // 为[屏幕像素宽高]赋值
        if (!AppPreferences.screenSizeSaved) {
            // getRealMetrics includes the system bars, so the stored size is the full physical
            // display; if no display is available the flag stays false and the next launch tries
            // again.
            val dm = DisplayMetrics()
            windowManager?.defaultDisplay?.also { display ->
                display.getRealMetrics(dm)
                AppPreferences.screenWidth = dm.widthPixels
                AppPreferences.screenHeight = dm.heightPixels
                AppPreferences.screenSizeSaved = true
            }
        }

        // Once consent is recorded, later launches skip both the inline hint and the dialog.
        val gdprChecked = AppPreferences.gdprChecked
        if (!gdprChecked) {
            // The consent dialog is needed when the locale's country or the SIM's MCC is in a GDPR region
            val isInGdprEnabledArea = RegionCodes.countryCodes.any {
                it == Locale.getDefault().country
            } || RegionCodes.mccCodes.any {
                val operator = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator
                // simOperator is the MCC followed by the MNC, so for example "310260" yields MCC
                // "310"; a value of three characters or fewer yields an empty MCC.
                val mcc = if (!operator.isNullOrEmpty() && operator.length > 3) {
                    operator.substring(0, 3)
                } else {
                    ""
                }
                it.toString() == mcc
            }
            // Outside GDPR regions the start button stays visible and the description becomes a
            // hint with tappable EULA and privacy links.
            if (!isInGdprEnabledArea) {
                binding.startButton.setOnClickListener(SplashStartClickListener(this))
                binding.description.apply {
                    // LinkMovementMethod is what makes the clickable spans in this TextView
                    // respond to taps.
                    movementMethod = LinkMovementMethod.getInstance()
                    // The hint text holds "#s" placeholders where the EULA and privacy policy links go
                    val parts = getString(R.string.gdpr_splash_hint).split("#s", limit = 3)
                    text = SpannableStringBuilder().also { hint ->
                        hint.append(parts[0])
                        hint.append(SpannableStringBuilder().also {
                            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the link span from spreading over
                            // text appended after it.
                            it.append(getString(R.string.eula), TermsOfServiceSpan(this@SplashActivity), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        })
                        hint.append(parts[1])
                        hint.append(SpannableStringBuilder().also {
                            it.append(getString(R.string.privacy_policy), PrivacyPolicySpan(this@SplashActivity), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        })
                    }
                }
            } else {
                // In GDPR regions the inline hint is hidden and the next step is left to
                // ConsentResultListener when the dialog reports its result.
                binding.startButton.visibility = View.GONE
                binding.description.visibility = View.GONE
                GdprDialogFragment().also { dialog ->
                    dialog.listener = ConsentResultListener(this)
                    dialog.show(supportFragmentManager, "GdprDialog")
                }
            }
        } else {
            binding.startButton.visibility = View.GONE
            binding.description.visibility = View.GONE
            // The launch runs in a coroutine once the lifecycle is at least CREATED, rather than
            // synchronously inside onCreate.
            lifecycleScope.launchWhenCreated {
                launchCameraApp(this@SplashActivity)
            }
        }

        if (!AppPreferences.codecChecked) {
            // The flag is set before probing, so the probe is not repeated on later launches even
            // if it throws partway.
            AppPreferences.codecChecked = true
            var support4k = false
            val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            val codecInfos = mediaCodecList.codecInfos
            for (codecInfo in codecInfos) {
                // getCapabilitiesForType throws for codecs that do not handle AVC, so each codec
                // is wrapped and its failure is skipped.
                runCatching {
                    if (codecInfo.isEncoder) {
                        val capabilitiesForType =
                            codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                        // support4k becomes true if any AVC encoder's maximum width and height
                        // both reach CameraConfig.getResolution(0), and once true it stays true.
                        support4k = support4k ||
                            (capabilitiesForType.videoCapabilities.supportedWidths.upper >= CameraConfig.getResolution(
                                0
                            ).width
                                    && capabilitiesForType.videoCapabilities.supportedHeights.upper >= CameraConfig.getResolution(
                                0
                            ).height)
                    }
                }
            }
            // The encoder result must be known before this loop because both 4K flags combine it
            // with camera sizes. Cameras with other lens facings are ignored. A later camera with
            // the same facing overwrites the flags and files of an earlier one.
            val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIdList = manager.cameraIdList
            for (cameraId in cameraIdList) {
                val cameraType = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING)
                if (cameraType == CameraCharacteristics.LENS_FACING_FRONT) {
                    val characteristics = manager.getCameraCharacteristics(cameraId)
                    val fpsRanges =
                        characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    // True when any auto-exposure target range tops out at exactly 60; for
                    // example, ranges [15,30] and [30,60] give true, and a missing key gives
                    // false.
                    AppPreferences.frontSupports60Fps = fpsRanges?.any {
                        it.upper == 60
                    } ?: false
                    manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?.apply {
                            // JPEG output sizes describe still capture; a null array becomes an
                            // empty list, so the report is still written.
                            val imageSizes =
                                getOutputSizes(ImageFormat.JPEG).let { sizes ->
                                    sizes?.map {
                                        CameraConfig.Resolution(it.width, it.height)
                                    } ?: emptyList()
                                }
                            val report = CameraConfig.ResolutionReport(
                                CameraCharacteristics.LENS_FACING_FRONT,
                                "image",
                                imageSizes
                            )
                            // writeText replaces any earlier file, so each report reflects only
                            // the latest probe.
                            File(
                                AppApplication.app.filesDir,
                                "camera_front_image_resolution.json"
                            )
                                .writeText(Gson().toJson(report))

                            // The sizes available for SurfaceTexture output are the ones recorded
                            // as video sizes.
                            val videoSizes = getOutputSizes(SurfaceTexture::class.java).let { sizes ->
                                sizes?.map {
                                    CameraConfig.Resolution(it.width, it.height)
                                } ?: emptyList()
                            }
                            val videoReport = CameraConfig.ResolutionReport(
                                CameraCharacteristics.LENS_FACING_FRONT,
                                "video",
                                videoSizes
                            )
                            File(
                                AppApplication.app.filesDir,
                                "camera_front_video_resolution.json"
                            )
                                .writeText(Gson().toJson(videoReport))

                            // 4K needs both an encoder that passed the check above and a camera
                            // size at least 3840 wide; for example, 3840x2160 with support4k true
                            // gives true.
                            AppPreferences.frontSupports4K =
                                support4k && videoSizes.any { it.width >= 3840 }
                        }
                } else if (cameraType == CameraCharacteristics.LENS_FACING_BACK) {
                    // Mirrors the front branch, writing the rear preference keys and rear file
                    // names.
                    val characteristics = manager.getCameraCharacteristics(cameraId)
                    val fpsRanges =
                        characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    AppPreferences.rearSupports60Fps = fpsRanges?.any {
                        it.upper == 60
                    } ?: false
                    manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?.apply {
                            val imageSizes =
                                getOutputSizes(ImageFormat.JPEG).let { sizes ->
                                    sizes?.map {
                                        CameraConfig.Resolution(it.width, it.height)
                                    } ?: emptyList()
                                }
                            val report = CameraConfig.ResolutionReport(
                                CameraCharacteristics.LENS_FACING_BACK,
                                "image",
                                imageSizes
                            )
                            File(
                                AppApplication.app.filesDir,
                                "camera_rear_image_resolution.json"
                            )
                                .writeText(Gson().toJson(report))

                            val videoSizes = getOutputSizes(SurfaceTexture::class.java).let { sizes ->
                                sizes?.map {
                                    CameraConfig.Resolution(it.width, it.height)
                                } ?: emptyList()
                            }
                            val videoReport = CameraConfig.ResolutionReport(
                                CameraCharacteristics.LENS_FACING_BACK,
                                "video",
                                videoSizes
                            )
                            File(
                                AppApplication.app.filesDir,
                                "camera_rear_video_resolution.json"
                            )
                                .writeText(Gson().toJson(videoReport))

                            AppPreferences.rearSupports4K =
                                support4k && videoSizes.any { it.width >= 3840 }
                        }
                }
            }
        }
    }

    /**
     * Instance form of the companion method, so code holding the activity can trigger the launch
     * without passing it in.
     */
    fun launchCameraApp() = launchCameraApp(this)

    /**
     * Inflated on first access, which is the setContentView call in onCreate.
     */
    val binding: ActivitySplashBinding by lazy {
        ActivitySplashBinding.inflate(LayoutInflater.from(this))
    }

    companion object {
        @JvmStatic
        fun launchCameraApp(activity: SplashActivity) {
            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val operator = tm.simOperator
            val mcc = if (!operator.isNullOrEmpty() && operator.length > 3) {
                operator.substring(0, 3)
            } else {
                ""
            }
            // With consent recorded, the system Android ID is read and any exception gives an
            // empty string. Without it, a random 32-character hex UUID is generated once and
            // reused from preferences.
            var androidId: String = if (AppPreferences.gdprChecked) {
                try {
                    Settings.System.getString(AppApplication.app.contentResolver, Settings.Secure.ANDROID_ID)
                } catch (e: Exception) {
                    ""
                }
            } else {
                if (TextUtils.isEmpty(AppPreferences.androidId)) {
                    AppPreferences.androidId = UUID.randomUUID().toString().replace("-", "")
                }
                AppPreferences.androidId
            }
            // Only the last character is passed on, so "3f9c" becomes "c", and an empty ID stays
            // empty.
            androidId =
                if (!TextUtils.isEmpty(androidId)) androidId.substring(androidId.length - 1) else ""
            val pm: PackageManager = AppApplication.app.getPackageManager()
            val pi: PackageInfo = pm.getPackageInfo("com.torteren.camera", PackageManager.GET_ACTIVITIES)
            val versionName: String = pi.versionName
            // Region, ID suffix and app version reach AppConfig before the camera screen starts.
            AppConfig.updateConfig(mcc, androidId, versionName)
            activity.startActivity(Intent(activity, CameraActivity::class.java))
            // Finishing removes the splash from the back stack, so Back from the camera does not
            // return here.
            activity.finish()
        }
    }
}
