/*
 * Hosts the gallery screen: it starts with the photo grid and runs gallery setup off the main
 * thread. When the grid reports a chosen picture, it swaps in a detail fragment on the back stack.
 * Each creation also raises a stored launch count that may trigger a rating dialog.
 */
package com.torteren.camera.activity

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import app.camera.common.AppEnvironment
import app.camera.animation.GalleryInitializer
import app.camera.animation.HostActivity
import app.camera.main.databinding.ActivityGalleryBinding
import app.camera.datastore.AppPreferences
import app.camera.fragment.FragmentFactory
import app.camera.fragment.GalleryDetailFragment
import app.camera.fragment.GalleryOverallFragment
import com.torteren.camera.R
import app.dialog.RatingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GalleryActivity: AppCompatActivity(), HostActivity {
    /**
     * Lazy so inflation waits until onCreate, when the activity can serve as a context.
     */
    private val binding = lazy {
        ActivityGalleryBinding.inflate(LayoutInflater.from(this), null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.value.root)
        // The photo grid lies under the detail pager, which Back closes.
        if (savedInstanceState == null) {
            // Skipped on recreation because the fragment manager restores the existing fragments;
            // adding again would put a second grid in the container.
            supportFragmentManager.commit { add(R.id.container, GalleryOverallFragment()) }
        }

        //放到后台线程运行
        lifecycleScope.launch(Dispatchers.Default) {
            GalleryInitializer(this@GalleryActivity).init()
        }

        AppPreferences.versionInstalledCount++

        if (!AppPreferences.cancelRating && AppEnvironment.isEligible()) {
            // Squares 1, 4, 9 … 10000; a count above 10000 matches none, so the dialog is no
            // longer offered.
            val numberList = mutableListOf<Int>().also {
                for (i in 1..100) {
                    it.add(i * i)
                }
            }
            //计数为完全平方数时才考虑弹出评分
            val isSquareCount = numberList.any {
                AppPreferences.versionInstalledCount == it
            }
            if (isSquareCount) {
                val historyList = RatingDialog.loadHistory().timestamps
                val count = historyList.count {
                    DateUtils.isToday(it)
                }
                // For example, two stored timestamps from today and one from yesterday give a
                // count of 2, so the dialog still shows.
                if (count < 3) {
                    RatingDialog().show(supportFragmentManager, "RatingDialog")
                }
            }
        }
    }

    override fun onGalleryResult(targetUriStr: String, picsUriList: List<String>) {
        val fragment = FragmentFactory.create(
            FragmentFactory.FragmentType.GALLERY_DETAIL,
            GalleryDetailFragment.Arg(targetUriStr, picsUriList)
        )
        supportFragmentManager.commit {
            // The fragment's own tag is used here so it can be looked up by tag later.
            replace(R.id.container, fragment, fragment.fragmentTag())
            addToBackStack(null)
        }
    }
}
