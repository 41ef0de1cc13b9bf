/*
 * Gives the home screen its layout and bottom-tab highlighting. Each set*IconSelected call first
 * resets all five tabs to their plain drawable and normal text colour, then tints the chosen tab's
 * icon and label with the pressed colour, so one tab at most is highlighted. Subclasses call one
 * of these before showing that tab's content.
 */
package com.teltevik.world.home

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.teltevik.world.TelteVikActivity
import com.teltevik.world.R

abstract class HomeNavigationActivity : TelteVikActivity() {

    /**
     * Supplies activity_home, which holds the five tab image and text views these helpers look up.
     */
    override fun getApplicationLayout(): Int {
        return R.layout.activity_home
    }

    protected fun setContactsIconSelected() {
        // Resetting first clears whichever tab was highlighted before, so callers need not track
        // the previous selection.
        deselectIcons()
        val contactsIcon = findViewById<ImageView>(R.id.contactsImageView)
        val contactsText = findViewById<TextView>(R.id.contactsTextView)
        setSelectedIcon(contactsIcon, contactsText, R.drawable.ic_contacts)
    }

    protected fun setRecentIconSelected() {
        deselectIcons()
        val recentIcon = findViewById<ImageView>(R.id.recentImageView)
        val recentText = findViewById<TextView>(R.id.recentTextView)
        setSelectedIcon(recentIcon, recentText, R.drawable.ic_recent)

    }

    protected fun setDialIconSelected() {
        deselectIcons()
        val dialIcon = findViewById<ImageView>(R.id.dialImageView)
        val dialTextView = findViewById<TextView>(R.id.dialTextView)
        setSelectedIcon(dialIcon, dialTextView, R.drawable.ic_dial)
    }

    protected fun setCreditIconSelected() {
        deselectIcons()
        val creditIcon = findViewById<ImageView>(R.id.creditImageView)
        val creditText = findViewById<TextView>(R.id.creditTextView)
        setSelectedIcon(creditIcon, creditText, R.drawable.ic_credit)
    }

    protected fun setSettingsIconSelected() {
        deselectIcons()
        val settingsIcon = findViewById<ImageView>(R.id.settingsImageView)
        val settingsText = findViewById<TextView>(R.id.settingsTextView)
        setSelectedIcon(settingsIcon, settingsText, R.drawable.ic_settings)
    }


    /**
     * Resets all five tabs every time, whichever one was selected.
     */
    private fun deselectIcons() {
        var recentIcon = findViewById<ImageView>(R.id.recentImageView)
        setIconColors(recentIcon, R.drawable.ic_recent)
        setTextColor(R.id.recentTextView)

        var contactsIcon = findViewById<ImageView>(R.id.contactsImageView)
        setIconColors(contactsIcon, R.drawable.ic_contacts)
        setTextColor(R.id.contactsTextView)

        var dialIcon = findViewById<ImageView>(R.id.dialImageView)
        setIconColors(dialIcon, R.drawable.ic_dial)
        setTextColor(R.id.dialTextView)

        var creditIcon = findViewById<ImageView>(R.id.creditImageView)
        setIconColors(creditIcon, R.drawable.ic_credit)
        setTextColor(R.id.creditTextView)

        var settingsIcon = findViewById<ImageView>(R.id.settingsImageView)
        setIconColors(settingsIcon, R.drawable.ic_settings)
        setTextColor(R.id.settingsTextView)
    }

    /**
     * Tints a mutated copy of the tab's drawable through setColorFilter, so the reload in deselectIcons
     * comes back untinted, and gives the label the same pressed colour.
     */
    private fun setSelectedIcon(icon: ImageView, text: TextView, drawable: Int) {
        val color = ContextCompat.getColor(this, R.color.iconColorPressedState)
        icon.setImageDrawable(setColorFilter(ContextCompat.getDrawable(this, drawable)?.mutate(), color))
        text.setTextColor(color)
    }

    /**
     * Applies the normal-state colour, the counterpart of the pressed colour used in
     * setSelectedIcon.
     */
    private fun setTextColor(viewId: Int) {
        var textView: TextView = findViewById(viewId)
        textView.setTextColor(ContextCompat.getColor(this, R.color.iconColorNormalState))
    }

    /**
     * Loads the drawable from resources again in place of the tinted, mutated copy, which clears
     * the highlight.
     */
    private fun setIconColors(view: ImageView, drawable: Int) {
        view.setImageDrawable(ContextCompat.getDrawable(this, drawable))
    }
}
