package com.teltevik.world

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

abstract class TelteVikFragment : Fragment() {

    abstract fun getFragmentLayout(): Int

    abstract fun initialiseUIComponents(view: View)

    abstract fun setupListeners(view: View)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getFragmentLayout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the subclasses' own onViewCreated code, so they can read the views, and
        // before setupListeners so listeners attach to initialised components.
        initialiseUIComponents(view)
        setupListeners(view)
    }
}
