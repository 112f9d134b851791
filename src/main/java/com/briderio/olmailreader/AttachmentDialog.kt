/*
 * Lists a mail's attachments in a dialog and reports the picked one to the caller. showDialog puts
 * the mail ID into the arguments. onCreateDialog asks the activity-scoped DataViewModel for a
 * cursor adapter for that ID, and a tapped row posts its attachment ID as a fragment result under
 * ATTACHDLGKEY. The adapter's cursor is closed when the fragment is destroyed.
 */
package com.briderio.olmailreader

import android.app.Dialog
import android.database.Cursor
import android.os.Bundle
import android.widget.SimpleCursorAdapter
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AttachmentDialog : DialogFragment() {
    private lateinit var attachAdapter: SimpleCursorAdapter

    /**
     * Scoped to the activity, so the dialog gets the same model instance as the hosting screen.
     */
    private val model: DataViewModel by lazy { ViewModelProvider(requireActivity())[DataViewModel::class.java] }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val builder = MaterialAlertDialogBuilder(requireContext())
        attachAdapter = model.createAttachmentAdapter(requireContext(), args!!.getLong("MailID"))
        builder.setAdapter(attachAdapter)
            { di, i ->
                val c = attachAdapter.getItem(i) as Cursor
                // Column 0 of the tapped row holds the attachment ID, which is sent back as
                // "AttachID".
                setFragmentResult(ATTACHDLGKEY, bundleOf("AttachID" to c.getLong(0)))
                di.dismiss()
            }
        builder.setNegativeButton(
            R.string.cancel
        ) { di, _ ->
            di.cancel()
        }
        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the adapter's cursor, if there is one, so it is not left open after the dialog
        // goes.
        attachAdapter.cursor?.close()
    }

    companion object {
        fun showDialog(mgr: FragmentManager?, id: Long) {
            val args = Bundle()
            args.putLong("MailID", id)
            val f = AttachmentDialog()
            f.arguments = args
            f.show(mgr!!, "dialog")
        }
    }
}
