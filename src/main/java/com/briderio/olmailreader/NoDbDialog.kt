/*
 * Tells the user that no database was found, turns a fixed phrase in the message into a link to a
 * web page, and closes both itself and its host activity from the Close button.
 */
package com.briderio.olmailreader

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.regex.Matcher
import java.util.regex.Pattern

class NoDbDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.app_name)
        val finalView = LayoutInflater.from(requireContext()).inflate(R.layout.msg, null)
        val mainmsg = finalView.findViewById<TextView>(R.id.msg_text)
        mainmsg.setText(R.string.nodb)
        // With an empty scheme, the match filter accepts every match of the phrase and the
        // transform filter replaces it with a fixed web address, so tapping the phrase opens that
        // page.
        Linkify.addLinks(
            mainmsg,
            Pattern.compile("OlMail Exporter"),
            "",
            Linkify.MatchFilter { s: CharSequence?, start: Int, end: Int -> true },
            Linkify.TransformFilter { match: Matcher?, url: String? -> "http://www.mailtools.example/reader.html" })
        builder.setView(finalView)
        builder.setPositiveButton(
            R.string.close,
            DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
                // Finishing the host activity closes the screen, since nothing can be shown
                // without a database.
                requireActivity().finish()
            })
        return builder.create()
    }
}
