// Stand-in for TextDrawable (com.amulyakhare:com.amulyakhare.textdrawable): no registry here serves it.
// A round drawable in the given colour with the text centred on it in the text colour, upper-cased
// and bold when asked.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

class TextDrawable private constructor(
    private val text: String,
    color: Int,
    textColor: Int,
    bold: Boolean
) : ShapeDrawable(OvalShape()) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = textColor
        textAlign = Paint.Align.CENTER
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    init {
        paint.color = color
    }

    // No intrinsic size (-1): ImageView then sizes the drawable to the view; at 0 it draws nothing.
    override fun getIntrinsicWidth(): Int = -1

    override fun getIntrinsicHeight(): Int = -1

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val r = bounds
        // Half the smaller side, with the baseline moved so the glyphs sit in the middle.
        textPaint.textSize = minOf(r.width(), r.height()) / 2f
        val y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, r.exactCenterX(), y, textPaint)
    }

    // beginConfig and endConfig hand back the same builder.
    class Builder {
        private var textColor = android.graphics.Color.WHITE
        private var upperCase = false
        private var bold = false

        fun beginConfig(): Builder = this

        fun endConfig(): Builder = this

        fun textColor(color: Int): Builder = apply { textColor = color }

        fun toUpperCase(): Builder = apply { upperCase = true }

        fun bold(): Builder = apply { bold = true }

        fun buildRound(text: String, color: Int): TextDrawable =
            TextDrawable(if (upperCase) text.uppercase() else text, color, textColor, bold)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
