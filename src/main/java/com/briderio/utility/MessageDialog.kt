/*
 * Shows a one-button message dialog whose text travels in the fragment arguments under "Message",
 * so it can be rebuilt after recreation; OK only dismisses it.
 */
package com.briderio.utility

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MessageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val args = arguments!!
        builder.setMessage( args.getString("Message"))
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        return dialog
    }

    companion object {
        /**
         * Callers pass only the text; the argument Bundle is built here and the dialog is tagged
         * "message".
         */
        fun showDialog( mgr : FragmentManager, msg : String ) {
            val dialog = MessageDialog()
            val bundle = Bundle()
            bundle.putString("Message", msg)
            dialog.arguments = bundle
            dialog.show( mgr, "message" )
        }
    }
}
