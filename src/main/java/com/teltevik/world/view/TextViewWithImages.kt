/*
 * Text view that replaces tags like [img src=name/] in its text with the drawable resource of that
 * name, sized to the line height and tinted with the current text colour. Each setText call wraps
 * the text in a Spannable, scans it with a regular expression and sets an ImageSpan over each
 * matched tag, so the image is drawn in place of the tag text. A tag stays plain text if no
 * drawable has its name or if an existing image span overlaps it and reaches outside it.
 */
package com.teltevik.world.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Spannable
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import java.util.regex.Pattern

class TextViewWithImages : AppCompatTextView {

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?) : super(context!!)

    override fun setText(text: CharSequence, type: TextView.BufferType) {
        // The requested buffer type is ignored; line height and colour are read at this moment, so
        // a later colour change does not re-tint images until text is set again.
        super.setText(getTextWithImages(context, text, lineHeight, currentTextColor), TextView.BufferType.SPANNABLE)
    }

    companion object {
        private const val DRAWABLE = "drawable"
        /**
         * \Q and \E quote the literal brackets; group 1 takes letters, digits and underscores,
         * e.g. "Call [img src=ic_phone/] now" gives "ic_phone".
         */
        private const val PATTERN = "\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E"
        private const val MARGIN = 8

        private fun getTextWithImages(context: Context, text: CharSequence, lineHeight: Int, colour: Int): Spannable {
            val spannable = Spannable.Factory.getInstance().newSpannable(text)
            addImages(context, spannable, lineHeight, colour)
            return spannable
        }

        private fun addImages(context: Context, spannable: Spannable, lineHeight: Int, colour: Int): Boolean {
            var hasChanges = false
            val refImg = Pattern.compile(PATTERN)
            val matcher = refImg.matcher(spannable)
            while (matcher.find()) {
                var set = true
                // Image spans wholly inside the tag are removed so setting the text again replaces
                // them; one reaching outside the tag stops a new span here.
                for (span in spannable.getSpans(matcher.start(), matcher.end(), ImageSpan::class.java)) {
                    if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
                        spannable.removeSpan(span)
                    } else {
                        set = false
                        break
                    }
                }
                val resname = spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim { it <= ' ' }
                // An unknown name gives id 0: that tag stays as plain text.
                val id = context.resources.getIdentifier(resname, DRAWABLE, context.packageName)
                if (set && id != 0) {
                    hasChanges = true
                    spannable.setSpan(makeImageSpan(context, id, lineHeight, colour), matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return hasChanges
        }

        private fun makeImageSpan(context: Context, resourceId: Int, requiredSize: Int, colour: Int): ImageSpan {
            val drawable = ContextCompat.getDrawable(context, resourceId)!!
            // mutate keeps the colour filter from changing other users of the same drawable.
            drawable.mutate()
            drawable.colorFilter = PorterDuffColorFilter(colour, PorterDuff.Mode.MULTIPLY)
            // Example: line height 48 gives bounds from 8 to 40 across and 0 to 48 down, a 32 by
            // 48 image with 8-pixel side margins.
            drawable.setBounds(MARGIN, 0, requiredSize - MARGIN, requiredSize)
            return ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM)
        }
    }
}
