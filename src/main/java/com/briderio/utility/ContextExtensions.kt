/*
 * Puts text on the system clipboard as plain text, using the same text as the clip's label.
 */
package com.briderio.utility

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

fun Context.setClipboardText(text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}
