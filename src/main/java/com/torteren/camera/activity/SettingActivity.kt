/*
 * Shows a scrollable settings screen built from a fixed item list and writes the user's choices
 * into AppPreferences. The RecyclerView adapter created in onCreate maps each Item's ItemType to a
 * view holder. It tags each content row with its ItemFunc and attaches one shared click listener.
 * That listener reads the tag and either opens a RadioDialogFragment or starts another activity
 * for web pages, the store listing, mail or sharing. Each dialog is preselected from the stored
 * preference, and its ConsentCallback turns the chosen row index back into a stored code.
 */
package com.torteren.camera.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.camera.datastore.AppPreferences
import app.dialog.ConsentCallback
import app.dialog.RadioDialogFragment
import app.camera.CameraConfig
import app.camera.core.databinding.SettingBinding
import com.torteren.camera.AppApplication
import com.torteren.camera.R

class SettingActivity : AppCompatActivity(){

    /**
     * Converters between stored quality codes and row positions in the option lists. They take the
     * activity because those lists are instance fields.
     */
    companion object {
        const val DEFAULT_INDEX = 0

        /**
         * Returns the row for a stored photo quality: 1 is medium, 2 is low and anything else is
         * high. With the list order high, medium, low, code 2 gives index 2 and an unknown code
         * such as 7 gives index 0.
         */
        private fun indexOfPhotoQuality(activity: SettingActivity, settingsSaved: Int) =
            activity.photoQualityResIds.indexOf(
                when(settingsSaved) {
                    1 -> R.string.settings_photo_quality_medium
                    2 -> R.string.settings_photo_quality_low
                    else -> R.string.settings_photo_quality_high
                }
            )

        /**
         * Works as the inverse of indexOfPhotoQuality. The row's string resource, not its
         * position, decides the code, so index 0 (high) gives 0 and index 1 (medium) gives 1. An
         * index outside the list throws IndexOutOfBoundsException.
         */
        private fun photoQualityFromIndex(activity: SettingActivity, index: Int) =
            when(activity.photoQualityResIds[index]) {
                R.string.settings_photo_quality_medium -> 1
                R.string.settings_photo_quality_low -> 2
                else -> 0
            }

        /**
         * Stored video codes are 0 for 4K, 1 for 1080p, 2 for 720p and 3 for 480p. Any other value
         * falls back to 1080p, so code 9 gives index 1.
         */
        private fun indexOfVideoQuality(activity: SettingActivity, settingsSaved: Int) =
            activity.videoQualityResIds.indexOf(
                when(settingsSaved) {
                    0 -> R.string.video_quality_4k
                    2 -> R.string.video_quality_720p
                    3 -> R.string.video_quality_480p
                    else -> R.string.video_quality_1080p
                }
            )

        /**
         * Works as the inverse of indexOfVideoQuality, matching by resource rather than position,
         * so stored codes stay stable if the list order changes. For example, index 3 is 480p and
         * yields 3.
         */
        private fun videoQualityFromIndex(activity: SettingActivity, index: Int) =
            when(activity.videoQualityResIds[index]) {
                R.string.video_quality_4k -> 0
                R.string.video_quality_720p -> 2
                R.string.video_quality_480p -> 3
                else -> 1
            }
    }

    /**
     * viewType is the integer the adapter returns from getItemViewType and matches again in
     * onCreateViewHolder, so the three values must stay distinct.
     */
    enum class ItemType(val viewType: Int) {
        Title(0), Content(1), Divider(2),
    }
    /**
     * Identifies what a content row does. It is stored as the row's view tag and switched on by
     * itemClickListener.
     */
    enum class ItemFunc(value: Int) {
        NONE(0), REAR_CAMERA_PHOTO_QUALITY(1), REAR_CAMERA_VIDEO_QUALITY(2), FRONT_CAMERA_PHOTO_QUALITY(3), FRONT_CAMERA_VIDEO_QUALITY(4),
        TIMER(5), TIMER_SHORT_VIDEO(6), DEFAULT_CAMERA(7), DEFAULT_ZOOM(8), DEFAULT_FLASH(9),
        GO_TO_GOOGLE_PLAY_STORE(10), FEEDBACK(11), LANGUAGE(12), SHARE(13), TERM_OF_US(14), PRIVACY_POLICY(15), OPEN_SOURCE_LICENCE(16), VERSION(17),
    }
    /**
     * One row of the list. Title and Content rows show titleRes. Divider rows keep titleRes at 0
     * and id at NONE, and neither field is read for them.
     */
    data class Item(
        val type: ItemType,
        val titleRes: Int = 0,
        val id: ItemFunc = ItemFunc.NONE
    )

    // Inflates the layout and binds the required views by hand
    private val binding by lazy {
        /**
         * Inflated with a null parent, so the root gets no layout params from a parent.
         * setContentView attaches it later.
         */
        val view = LayoutInflater.from(this).inflate(R.layout.activity_setting, null, false)
        /**
         * missingId tracks which lookup is being attempted, so the exception below names the first
         * view that is absent.
         */
        var missingId = R.id.listView
        val listView = view.findViewById<RecyclerView>(R.id.listView)
        if (listView != null) {
            missingId = R.id.toolBar
            val toolBar = view.findViewById<Toolbar>(R.id.toolBar)
            if (toolBar != null) {
                // The root must be a ConstraintLayout, or this cast throws ClassCastException.
                return@lazy SettingBinding(view as ConstraintLayout, listView, toolBar)
            }
        }
        /**
         * Reached only when a lookup returned null. The resource name makes the failing ID
         * readable in the crash message.
         */
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
    /**
     * The order here is the display order. Each Title heads a group and each Divider separates
     * groups. A new Content row also needs an ItemFunc branch in itemClickListener to do anything
     * when tapped.
     */
    private val items = listOf(
        Item(
            type = ItemType.Title,
            titleRes = R.string.settings_rear_camera
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_photo_quality,
            id = ItemFunc.REAR_CAMERA_PHOTO_QUALITY
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_video_quality,
            id = ItemFunc.REAR_CAMERA_VIDEO_QUALITY
        ),
        Item(
            type = ItemType.Divider
        ), Item(
            type = ItemType.Title,
            titleRes = R.string.settings_front_camera
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_photo_quality,
            id = ItemFunc.FRONT_CAMERA_PHOTO_QUALITY
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_video_quality,
            id = ItemFunc.FRONT_CAMERA_VIDEO_QUALITY
        ),
        Item(
            type = ItemType.Divider
        ), Item(
            type = ItemType.Title,
            titleRes = R.string.settings_common
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_timer,
            id = ItemFunc.TIMER
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_timer_short_video,
            id = ItemFunc.TIMER_SHORT_VIDEO
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_default_camera,
            id = ItemFunc.DEFAULT_CAMERA
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_zoom,
            id = ItemFunc.DEFAULT_ZOOM
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_flash,
            id = ItemFunc.DEFAULT_FLASH
        ),
        Item(
            type = ItemType.Divider
        ),
        Item(
            type = ItemType.Title,
            titleRes = R.string.settings_others
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_version,
            id = ItemFunc.VERSION
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_feedback,
            id = ItemFunc.FEEDBACK
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_ranking,
            id = ItemFunc.GO_TO_GOOGLE_PLAY_STORE
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_share,
            id = ItemFunc.SHARE
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_terms_of_uses,
            id = ItemFunc.TERM_OF_US
        ), Item(
            type = ItemType.Content,
            titleRes = R.string.settings_privacy_policy,
            id = ItemFunc.PRIVACY_POLICY
        )
    )
    /**
     * Row order is high, medium, low. The quality converters find rows by resource, so reordering
     * this list keeps stored codes valid.
     */
    private val photoQualityOptions: ArrayList<Int> by lazy {
        arrayListOf(
            R.string.settings_photo_quality_high,
            R.string.settings_photo_quality_medium,
            R.string.settings_photo_quality_low
        )
    }
    /**
     * Canonical order is 4K, 1080p, 720p, 480p. The video dialogs may show it reversed, but they
     * always map back through this list.
     */
    private val videoQualityOptions : List<Int> by lazy {
        listOf(
            R.string.video_quality_4k,
            R.string.video_quality_1080p,
            R.string.video_quality_720p,
            R.string.video_quality_480p
        )
    }
    /**
     * Aliases read by the companion converters and the dialogs. Each access returns the same
     * lazily built list.
     */
    private val photoQualityResIds get() = photoQualityOptions
    private val videoQualityResIds get() = videoQualityOptions
    /**
     * Row i stands for stored seconds 0, 3, 5 and 10, matching the TIMER case of
     * itemClickListener. The display strings are resolved once, on first use.
     */
    private val timerOptions : ArrayList<String> by lazy {
        arrayListOf(
            this.getString(R.string.timer_off),
            this.getString(R.string.timer_3s),
            this.getString(R.string.timer_5s),
            this.getString(R.string.timer_10s)
        )
    }
    /**
     * Rows stand for 6, 15 and 30 seconds, as written by the TIMER_SHORT_VIDEO case.
     */
    private val timerShortVideoOptions : ArrayList<String> by lazy {
        arrayListOf(
            this.getString(R.string.timer_6s),
            this.getString(R.string.timer_15s),
            this.getString(R.string.timer_30s)
        )
    }
    /**
     * Index 0 is the back lens and 1 is the front, mirroring the DEFAULT_CAMERA mapping.
     */
    private val defaultCameraOptions : ArrayList<String> by lazy {
        arrayListOf(
            this.getString(R.string.settings_rear_camera),
            this.getString(R.string.settings_front_camera)
        )
    }
    /**
     * The zoom dialog stores the row index itself, so this order defines the saved values 0, 1 and
     * 2.
     */
    private val zoomOptions : ArrayList<String> by lazy {
        arrayListOf(
            this.getString(R.string.lens_1x),
            this.getString(R.string.lens_2x),
            this.getString(R.string.lens_3x)
        )
    }
    /**
     * Rows 0, 1 and 2 map to ImageCapture flash off, on and auto.
     */
    private val flashOptions : ArrayList<String> by lazy {
        arrayListOf(
            this.getString(R.string.flash_off),
            this.getString(R.string.flash_on),
            this.getString(R.string.flash_auto)
        )
    }

    /**
     * One listener serves every content row. The ItemFunc tag set in onBindViewHolder picks the
     * action, so the cast depends on every content row being bound with that tag.
     */
    private val itemClickListener = View.OnClickListener { v ->
        val id = v.getTag(R.id.view_tag) as ItemFunc
        when (id) {
            // Preselects the saved rear photo quality. The callback writes the code for the tapped
            // row, so row 2 (low) stores 2.
            ItemFunc.REAR_CAMERA_PHOTO_QUALITY -> {
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_photo_quality), photoQualityResIds.map {
                        this.getString(it)
                    }, indexOfPhotoQuality(this, AppPreferences.rearCameraPhotoQuality),
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            AppPreferences.rearCameraPhotoQuality = photoQualityFromIndex(this@SettingActivity, index)
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            // Follows the same flow as the rear case but reads and writes the front camera
            // preference.
            ItemFunc.FRONT_CAMERA_PHOTO_QUALITY -> {
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_photo_quality), photoQualityResIds.map {
                        this.getString(it)
                    }, indexOfPhotoQuality(this, AppPreferences.frontCameraPhotoQuality),
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            AppPreferences.frontCameraPhotoQuality = photoQualityFromIndex(this@SettingActivity, index)
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            ItemFunc.REAR_CAMERA_VIDEO_QUALITY -> {
                // Takes a mutable copy, so reversing it leaves videoQualityResIds in canonical
                // order for the lookups below.
                var videoQualityResList = videoQualityResIds.toMutableList()
                if (!CameraConfig.checkCameraSupport(CameraSelector.LENS_FACING_BACK)) {
                    // The choices are shown in reverse order when this lens fails the CameraConfig
                    // support check; the preselected and the picked rows are looked up in the list
                    // as shown.
                    videoQualityResList.reverse();
                }
                // The saved code becomes a canonical row, then its resource, then that resource's
                // row in the shown list. With a reversed list and saved code 2 (720p), the
                // canonical index is 2 and the shown index is 1.
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_video_quality), videoQualityResList.map {
                        this.getString(it)
                    }, videoQualityResList.indexOf(videoQualityResIds[indexOfVideoQuality(this, AppPreferences.rearCameraVideoQuality)]),
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            // The tapped row maps back through its resource. In the reversed list,
                            // row 0 is 480p, which has canonical index 3 and stores code 3.
                            AppPreferences.rearCameraVideoQuality = videoQualityFromIndex(this@SettingActivity, videoQualityResIds.indexOf(videoQualityResList[index]))
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            ItemFunc.FRONT_CAMERA_VIDEO_QUALITY -> {
                // Same as the rear video case, but it checks the front lens and uses the front
                // preference.
                var videoQualityResList = videoQualityResIds.toMutableList()
                if (!CameraConfig.checkCameraSupport(CameraSelector.LENS_FACING_FRONT)) {
                    // The choices are shown in reverse order when this lens fails the CameraConfig
                    // support check; the preselected and the picked rows are looked up in the list
                    // as shown.
                    videoQualityResList.reverse();
                }
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_video_quality), videoQualityResList.map {
                        this.getString(it)
                    }, videoQualityResList.indexOf(videoQualityResIds[indexOfVideoQuality(this, AppPreferences.frontCameraVideoQuality)]),
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            AppPreferences.frontCameraVideoQuality = videoQualityFromIndex(this@SettingActivity, videoQualityResIds.indexOf(videoQualityResList[index]))
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            ItemFunc.TIMER -> {
                // Stored seconds 3, 5 and 10 map to rows 1 to 3. Anything else, including 0,
                // preselects row 0 (off). Picking row 2 stores 5.
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_timer),
                    timerOptions,
                    when (AppPreferences.timer) {
                        (3) -> 1
                        (5) -> 2
                        (10) -> 3
                        else -> 0
                    },
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            AppPreferences.timer = when (index) {
                                1 -> 3
                                2 -> 5
                                3 -> 10
                                else -> 0
                            }
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            ItemFunc.TIMER_SHORT_VIDEO -> {
                // Stored 6, 15 and 30 map to rows 0, 1 and 2, and unknown values preselect row 0.
                // The callback turns an index outside 0 to 2 into 15.
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_timer_short_video),
                    timerShortVideoOptions,
                    when (AppPreferences.timerShortVideo) {
                        (6) -> 0
                        (15) -> 1
                        (30) -> 2
                        else -> 0
                    },
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            AppPreferences.timerShortVideo = when (index) {
                                0 -> 6
                                1 -> 15
                                2 -> 30
                                else -> 15
                            }
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            ItemFunc.DEFAULT_CAMERA -> {
                // Any stored facing other than LENS_FACING_BACK preselects the front row.
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_default_camera),
                    defaultCameraOptions,
                    when (AppPreferences.defaultCamera) {
                        (CameraSelector.LENS_FACING_BACK) -> 0
                        else -> 1
                    },
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            val facing = when (index) {
                                0 -> CameraSelector.LENS_FACING_BACK
                                else -> CameraSelector.LENS_FACING_FRONT
                            }
                            // The choice updates three places in turn: the saved preference, the
                            // CameraConfig selector and the facing in CameraConfig.settings. This
                            // keeps the in-memory camera state in step without reading preferences
                            // again.
                            AppPreferences.defaultCamera = facing
                            CameraConfig.cameraSelector = when (facing) {
                                CameraSelector.LENS_FACING_BACK -> CameraSelector.DEFAULT_BACK_CAMERA
                                else -> CameraSelector.DEFAULT_FRONT_CAMERA
                            }
                            CameraConfig.settings.facing = facing
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            ItemFunc.DEFAULT_ZOOM -> {
                // The stored zoom is passed straight in as the preselected row, so it has to lie
                // within 0 to 2.
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_zoom),
                    zoomOptions,
                    AppPreferences.zoom,
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            AppPreferences.zoom = index
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            ItemFunc.DEFAULT_FLASH -> {
                // Unrecognized stored flash modes preselect auto, the same row as FLASH_MODE_AUTO
                // itself.
                val dlg = RadioDialogFragment.newInstance(
                    this.getString(R.string.settings_flash),
                    flashOptions,
                    when (AppPreferences.flash) {
                        (ImageCapture.FLASH_MODE_AUTO) -> 2
                        (ImageCapture.FLASH_MODE_ON) -> 1
                        (ImageCapture.FLASH_MODE_OFF) -> 0
                        else -> 2
                    },
                    object : ConsentCallback {
                        override fun onSelected(index: Int) {
                            AppPreferences.flash = when (index) {
                                0 -> ImageCapture.FLASH_MODE_OFF
                                1 -> ImageCapture.FLASH_MODE_ON
                                else -> ImageCapture.FLASH_MODE_AUTO
                            }
                        }
                    })
                dlg.show(supportFragmentManager, "RadioButtonDialog")
            }
            // Each legal page opens inside WebViewActivity with a fixed address.
            ItemFunc.TERM_OF_US -> {
                val uri = "https://legal.example/apprule/terms_of_service.html"
                WebViewActivity.launch(this@SettingActivity, uri)
            }
            ItemFunc.PRIVACY_POLICY -> {
                val uri = "https://legal.example/apprule/privacy_policy.html"
                WebViewActivity.launch(this@SettingActivity, uri)
            }
            ItemFunc.OPEN_SOURCE_LICENCE -> {
                val uri = "https://legal.example/apprule/notice.html"
                WebViewActivity.launch(this@SettingActivity, uri)
            }
            // The version row and the rating row both open the app's store listing through a
            // chooser. An exception from startActivity is logged, not shown to the user.
            ItemFunc.GO_TO_GOOGLE_PLAY_STORE, ItemFunc.VERSION -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=com.torteren.camera&referrer=utm_source%3Dsettings")
                    startActivity(Intent.createChooser(intent, ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Builds a plain-text mail intent with a fixed recipient and a localized subject and
            // body.
            ItemFunc.FEEDBACK -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(
                    Intent.EXTRA_EMAIL, arrayOf(
                        "feedback@support.example"
                    )
                )
                intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.feedback_title))
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.feedback_content))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The intent is first aimed at one mail app package. If that start throws, for
                // example ActivityNotFoundException when the app is absent, the package is cleared
                // so any ACTION_SEND handler can take it. A second failure is only logged.
                try {
                    intent.setPackage("com.google.android.gm")
                    startActivity(intent)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    try {
                        intent.setPackage(null)
                        startActivity(intent)
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }

            }
            // Shares the store link as plain text through a chooser, logging any failure to start
            // it.
            ItemFunc.SHARE -> {
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=com.torteren.camera&referrer=utm_source%3Dsettings"
                    )
                    intent.type = "text/plain"
                    startActivity(Intent.createChooser(intent, ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // LANGUAGE and any other unhandled ItemFunc value do nothing when tapped.
            ItemFunc.LANGUAGE -> {
            }
            else -> {

            }
        }
    }

    /**
     * Order matters here. setContentView triggers the lazy binding, and the toolbar must become
     * the support action bar before supportActionBar is configured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        delegate.setSupportActionBar(binding.toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = this.getString(R.string.settings_title)
        // Tints the up arrow black. If navigationIcon is null, the safe call skips the tint.
        binding.toolBar.navigationIcon?.setTint(resources.getColor(R.color.black, null))
        binding.listView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // An anonymous adapter over the fixed items list. The list never changes, so no notify
        // calls are needed.
        binding.listView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                return items.size
            }
            override fun getItemViewType(position: Int): Int {
                // Returns the ItemType's viewType, which onCreateViewHolder uses to choose the
                // holder class.
                return items[position].type.viewType
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                when (item.type) {
                    // The holder casts rely on getItemViewType and onCreateViewHolder agreeing on
                    // each row's type.
                    ItemType.Title -> {
                        (holder as TitleViewHolder).titleView.text = getString(item.titleRes)
                    }
                    ItemType.Content -> {
                        (holder as ContentViewHolder).also {
                            it.contentView.text = getString(item.titleRes)
                            // The listener and tag are set on every bind because holders are
                            // recycled between rows.
                            it.item.setOnClickListener(itemClickListener)
                            it.item.setTag(R.id.view_tag, item.id)
                            // Only the version row shows a subtitle. Other rows hide it so a
                            // recycled holder shows no leftover text.
                            if (item.id == ItemFunc.VERSION) {
                                // Reads versionName for this package name through the
                                // application's PackageManager. getPackageInfo throws
                                // NameNotFoundException if no package with that name is installed.
                                it.subContentView.text = "v" + AppApplication.app.packageManager.getPackageInfo("com.torteren.camera",
                                    PackageManager.GET_ACTIVITIES).versionName
                                it.subContentView.visibility = View.VISIBLE
                            } else {
                                it.subContentView.visibility = View.GONE
                            }
                        }
                    }
                    else -> {

                    }
                }
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): RecyclerView.ViewHolder {
                // Every ItemType value has a branch. Any other viewType throws
                // IllegalStateException.
                return if (viewType == ItemType.Title.viewType) {
                    TitleViewHolder(
                        LayoutInflater.from(this@SettingActivity).inflate(
                            R.layout.view_setting_title_item,
                            parent, false
                        )
                    )
                } else if (viewType == ItemType.Content.viewType) {
                    ContentViewHolder(
                        LayoutInflater.from(this@SettingActivity).inflate(
                            R.layout.view_setting_content_item,
                            parent, false
                        )
                    )
                } else if (viewType == ItemType.Divider.viewType) {
                    DividerViewHolder(
                        LayoutInflater.from(this@SettingActivity).inflate(
                            R.layout.view_setting_divider_item,
                            parent, false
                        )
                    )
                } else {
                    throw IllegalStateException()
                }
            }
        }

    }

    /**
     * The title view is looked up once per holder and cached by the lazy delegate.
     */
    class TitleViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleView by lazy { itemView.findViewById<TextView>(R.id.title) }

    }

    /**
     * item is the clickable container, contentView holds the title and subContentView holds the
     * optional subtitle. Each is looked up lazily once per holder.
     */
    class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val item by lazy { itemView.findViewById<View>(R.id.item) }
        val contentView by lazy { itemView.findViewById<TextView>(R.id.content) }
        val subContentView by lazy { itemView.findViewById<TextView>(R.id.subContent) }
    }

    /**
     * Divider rows bind nothing, so this holder only wraps the inflated view.
     */
    class DividerViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    }

    /**
     * The toolbar's up button arrives as android.R.id.home and goes to the back dispatcher, so it
     * behaves like the system back action. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
}
