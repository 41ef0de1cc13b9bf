/*
 * Base screen that fixes the setup order for subclasses: it sets a white status bar with the light
 * style, inflates the subclass layout, then lets the subclass bind its views and listeners. It
 * also offers helpers to draw behind a transparent status bar and to tint drawables.
 */
package com.teltevik.world

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

abstract class TelteVikActivity : AppCompatActivity() {

    abstract fun getApplicationLayout(): Int

    abstract fun initialiseUIComponents()

    abstract fun setupListeners()

    /**
     * The hooks run in this order so that views exist before setupListeners attaches handlers to
     * them. The status bar is styled before the content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteStatusBar()
        setContentView(getApplicationLayout())
        initialiseUIComponents()
        setupListeners()
    }

    @Suppress("DEPRECATION")
    protected fun hideStatusBar() {
        // Assigning these flags replaces the light status bar flag set in onCreate, so the status
        // bar icons switch back to the light style while content is drawn beneath the transparent
        // bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        setStatusBarTransparent()
    }

    private fun setStatusBarTransparent() {
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun setWhiteStatusBar() {
        setLightStatusBar(Color.WHITE)
    }

    @Suppress("DEPRECATION")
    private fun setLightStatusBar(color: Int) {
        // Assigning the flag, rather than combining it, clears any other visibility flags. Below
        // API 23 only the colour changes, so the icons stay light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = color
    }

    /**
     * Mutates and returns the same drawable, and null is passed straight through. Both branches
     * use SRC_ATOP, which tints the drawn pixels while keeping their alpha.
     */
    protected fun setColorFilter(drawable: Drawable?, color: Int): Drawable? {
        if (drawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                drawable.colorFilter =
                    BlendModeColorFilter(color, BlendMode.SRC_ATOP)
            } else {
                drawable.colorFilter =
                    PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }
        return drawable
    }
}
