/*
 * Shows the strings passed in the "Choices" argument as a list and copies the tapped one to the
 * clipboard; the dialog closes after a pick or on cancel.
 */
package com.briderio.olmailreader

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.briderio.utility.setClipboardText
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class CopyEmailDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments must be set before the dialog is shown; a missing bundle throws here.
        val args = arguments!!
        val items = args.getStringArray("Choices")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.copytext)
        builder.setItems(items) { _, i -> requireContext().setClipboardText(items!![i]) }
        builder.setNegativeButton(
            android.R.string.cancel
        ) { di, _ ->
            di.cancel()
        }
        return builder.create()
    }
}
