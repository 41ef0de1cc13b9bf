/*
 * Shows a forced-update screen whose only button opens the store URL from the google_play_url
 * string resource through an ACTION_VIEW intent. initialiseUIComponents must run before
 * setupListeners, because updateButton is lateinit and reading it earlier throws.
 */
package com.teltevik.world.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.teltevik.world.TelteVikActivity
import com.teltevik.world.R

class ForceUpdateActivity : TelteVikActivity() {
    private lateinit var updateButton : Button

    override fun setupListeners() {
        updateButton.setOnClickListener { openPlayStore() }
    }

    override fun initialiseUIComponents() {
        updateButton = findViewById(R.id.updateButton)
    }

    private fun openPlayStore() {
        openLink(this, getString(R.string.google_play_url))
    }

    private fun openLink(context: Context, link: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    override fun getApplicationLayout(): Int {
        return R.layout.activity_foce_update
    }
}
