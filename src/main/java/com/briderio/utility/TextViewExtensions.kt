/*
 * Turns a TextView's whole text into one clickable link.
 */
package com.briderio.utility

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView

fun TextView.setTextViewAsLink(linkText: String, span: ClickableSpan) {
    val ss = SpannableString.valueOf(linkText)
    // The span covers the full string.
    ss.setSpan(span, 0, linkText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    this.text = ss
    this.highlightColor = Color.TRANSPARENT
    // Without LinkMovementMethod, the ClickableSpan gets no clicks.
    this.movementMethod = LinkMovementMethod.getInstance()
}
