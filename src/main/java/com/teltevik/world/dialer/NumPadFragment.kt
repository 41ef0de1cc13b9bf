/*
 * Implements a dialer keypad base whose twelve key views and erase icon all edit one shared number
 * text view. After every key, erase or clear edit, it calls the subclass's searchContacts so
 * results can follow the typed number. initialiseUIComponents must run before setupListeners,
 * because the listeners use the lateinit views bound there.
 */
package com.teltevik.world.dialer

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.teltevik.world.TelteVikFragment
import com.teltevik.world.R

abstract class NumPadFragment : TelteVikFragment() {

    /**
     * Protected so a subclass can read the typed number inside searchContacts; it is the only
     * state the keypad edits.
     */
    protected lateinit var numberTextView: TextView
    private lateinit var oneButton: LinearLayout
    private lateinit var twoButton: LinearLayout
    private lateinit var threeButton: LinearLayout
    private lateinit var fourButton: LinearLayout
    private lateinit var fiveButton: LinearLayout
    private lateinit var sixButton: LinearLayout
    private lateinit var sevenButton: LinearLayout
    private lateinit var eightButton: LinearLayout
    private lateinit var nineButton: LinearLayout
    private lateinit var zeroButton: LinearLayout
    private lateinit var starButton: LinearLayout
    private lateinit var hashButton: LinearLayout
    private lateinit var eraseImageView: ImageView


    /**
     * Any id missing from the inflated layout leaves findViewById returning null, which fails here
     * when assigned to the non-null field.
     */
    override fun initialiseUIComponents(view: View) {
        numberTextView = view.findViewById(R.id.numberTextView)
        oneButton = view.findViewById(R.id.oneButton)
        twoButton = view.findViewById(R.id.twoButton)
        threeButton = view.findViewById(R.id.threeButton)
        fourButton = view.findViewById(R.id.fourButton)
        fiveButton = view.findViewById(R.id.fiveButton)
        sixButton = view.findViewById(R.id.sixButton)
        sevenButton = view.findViewById(R.id.sevenButton)
        eightButton = view.findViewById(R.id.eightButton)
        nineButton = view.findViewById(R.id.nineButton)
        zeroButton = view.findViewById(R.id.zeroButton)
        starButton = view.findViewById(R.id.starButton)
        hashButton = view.findViewById(R.id.hashButton)
        eraseImageView = view.findViewById(R.id.eraseImageView)

        // Installed here rather than in setupListeners because it needs only numberTextView, which
        // has just been bound.
        setPasteOption()
    }


    // Long-pressing the number field pastes the clipboard's first item
    private fun setPasteOption() {
        numberTextView.setOnLongClickListener {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            if (clipboard != null && clipboard.primaryClip != null && clipboard.primaryClip!!.itemCount > 0 && clipboard.primaryClip!!.getItemAt(0).text != null) {
                // Replaces the whole number rather than appending, so "123" with clipboard text
                // "555" becomes "555".
                numberTextView.text = clipboard.primaryClip!!.getItemAt(0).text
            }

            // Returning true consumes the long press so no ordinary click follows it.
            true
        }
    }

    override fun setupListeners(view: View) {

        // Each key's symbol comes from a string resource, so what a key types follows those
        // resources.
        setupNumPadListener(oneButton, getString(R.string.one))
        setupNumPadListener(twoButton, getString(R.string.two))
        setupNumPadListener(threeButton, getString(R.string.three))
        setupNumPadListener(fourButton, getString(R.string.four))
        setupNumPadListener(fiveButton, getString(R.string.five))
        setupNumPadListener(sixButton, getString(R.string.six))
        setupNumPadListener(sevenButton, getString(R.string.seven))
        setupNumPadListener(eightButton, getString(R.string.eight))
        setupNumPadListener(nineButton, getString(R.string.nine))
        setupNumPadListener(zeroButton, getString(R.string.zero))
        setupNumPadListener(starButton, getString(R.string.star))
        setupNumPadListener(hashButton, getString(R.string.hash))

        // Long-pressing zero enters the international prefix
        zeroButton.setOnLongClickListener {
            writeValue("+")
            searchContacts()
            true
        }

        // A tap removes one character, while a long press on the same icon empties the field.
        eraseImageView.setOnClickListener {
            eraseValue()
            searchContacts()
        }
        eraseImageView.setOnLongClickListener {
            clearText()
            searchContacts()
            true
        }
    }


    /**
     * The view is captured per key, so each listener appends its own fixed symbol.
     */
    private fun setupNumPadListener(view:View,textValue:String) {
        view.setOnClickListener {
            writeValue(textValue)
            searchContacts()
        }
    }

    /**
     * Guarded so an empty field stays empty instead of reaching substring(0, -1); "12+" becomes
     * "12".
     */
    private fun eraseValue() {
        val newNumber = numberTextView.text.toString()
        if (newNumber.isNotEmpty()) {
            numberTextView.text =
                newNumber.substring(0, newNumber.length - 1)
        }
    }

    private fun clearText() {
        numberTextView.text = ""
    }

    private fun writeValue(value: String) {
        // Always appends at the end, e.g. "12" plus "3" gives "123".
        numberTextView.text = numberTextView.text.toString() + value
    }

    /**
     * Called after each typed symbol, erase or clear.
     */
    abstract fun searchContacts()
}
