/*
 * Turns TextWatcher into a one-callback interface: the before-change and on-change hooks do
 * nothing, so each edit reaches a subclass only once, after the text has changed.
 */
package com.teltevik.world.utils

import android.text.Editable
import android.text.TextWatcher

/**
 * TextWatcher whose users override only afterTextChanged.
 */
abstract class AfterTextChangedTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    abstract override fun afterTextChanged(editable: Editable?)
}
