/*
 * Base for frameless dialogs that fade in once their view is created and fade out before
 * dismissing. Back presses and closeDialog both go through animateExit, which sets
 * exitAnimationRunning during the fade so a second back press is ignored, then dismisses and calls
 * closeCallback when the fade ends. With disableAnimations set, no fade runs: back and close
 * dismiss at once and closeCallback is not called. show swallows the IllegalStateException that
 * FragmentManager throws once state has been saved, so the dialog is then simply not shown.
 */
package com.teltevik.world.view

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.teltevik.world.R

open class BaseDialogFragment : DialogFragment() {

    protected var rootView: View? = null
    /**
     * True only between the start and end of the fade-out; onBackPressed reads it to ignore
     * repeated presses.
     */
    internal var exitAnimationRunning: Boolean = false

    //use to set animations disabled. It will call dismiss() when dismissed.
    internal var disableAnimations: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        animateEntry()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            object : Dialog(requireActivity(), theme) {
                override fun onBackPressed() {
                    if (!disableAnimations) {
                        if (!exitAnimationRunning) {
                            closeDialog()
                        }
                    } else {
                        dismiss()
                    }
                }
            }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (ex: IllegalStateException) {
            Log.d(tag, ex.message!!)
        }

    }

    private fun animateEntry() {
        if (!disableAnimations) {
            val anim = AlphaAnimation(0f, 1f)
            anim.duration = STANDARD_LONG_ANIMATION_DURATION
            requireView().startAnimation(anim)
        }
    }

    private fun animateExit() {
        if (!disableAnimations) {
            val anim = AlphaAnimation(1f, 0f)
            anim.duration = STANDARD_LONG_ANIMATION_DURATION
            requireView().startAnimation(anim)
            // The listener is attached just after startAnimation, but the animation only starts on
            // the next drawn frame, so onAnimationStart still fires.
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    exitAnimationRunning = true
                }

                override fun onAnimationEnd(animation: Animation) {
                    // The state-loss variant avoids an exception when the fade ends after the host
                    // has saved its state.
                    dismissAllowingStateLoss()
                    if (closeCallback != null) {
                        closeCallback!!.onClose()
                    }
                    exitAnimationRunning = false
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        } else {
            dismiss()
        }
    }

    /**
     * Called only at the end of an animated exit, after the dialog is dismissed.
     */
    internal var closeCallback: CloseDialogCallback? = null

    interface CloseDialogCallback {
        fun onClose()
    }

    protected fun closeDialog() {
        animateExit()
    }

    companion object {
        const val STANDARD_LONG_ANIMATION_DURATION = 400L
    }
}
