/*
 * Shows a web page in a fragment built by FragmentFactory under a toolbar whose Up arrow acts as
 * Back; launch is the entry point and passes the URL as an intent extra.
 */
package com.torteren.camera.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.camera.fragment.FragmentFactory
import app.camera.core.databinding.ActivityWebViewBinding

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // If the intent has no URL extra, no fragment is added and only the toolbar appears; a
        // recreated activity keeps the fragment it restores.
        intent.getStringExtra(EXTRA_URL)?.takeIf { savedInstanceState == null }?.let {
            val fragment = FragmentFactory.create(
                FragmentFactory.FragmentType.WEB_VIEW,
                it,
            )
            // The fragment goes into the container view under its own tag, which identifies it for
            // later lookup.
            supportFragmentManager.beginTransaction()
                .add(binding.container.id, fragment, fragment.fragmentTag())
                .commit()
        }
        binding.toolBar.also {
            // The toolbar has to be installed as the action bar first; otherwise supportActionBar
            // is null and the Up arrow is never enabled.
            setSupportActionBar(it)
        }.also {
            supportActionBar?.also { actionBar ->
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow is treated as Back, returning to whatever screen started this page.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    val binding: ActivityWebViewBinding by lazy {
        ActivityWebViewBinding.inflate(LayoutInflater.from(this))
    }

    companion object {
        private const val EXTRA_URL = "extra_url"

        @JvmStatic
        fun launch(context: Context, url: String) {
            // setClassName with the application context lets callers pass any Context, not only an
            // activity.
            val intent = Intent()
            intent.setClassName(
                context.applicationContext,
                WebViewActivity::class.java.name
            )
            intent.putExtra(EXTRA_URL, url)
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity
            // context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
