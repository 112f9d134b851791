/*
 * Shows a titled warning with a checkbox and, on OK, stores whether the warning should appear
 * again and signals the caller through a fragment result. showDialog puts title, message and
 * result key into the arguments, and onCreateDialog reads them back to fill the optionalmsg
 * layout.
 */
package com.briderio.utility

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import com.briderio.olmailreader.Configs
import com.briderio.olmailreader.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class OptionalMsgDialog : DialogFragment() {

    interface OnMessageDismiss {
        fun onClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle( args.getString("Title"))
        val inflater = LayoutInflater.from(requireContext())
        val layout = inflater.inflate(R.layout.optionalmsg, null)
        layout.findViewById<TextView>(R.id.warning).text = args.getString("Message")
        builder.setView(layout)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            val configs = Configs(requireContext())
            val cb = layout.findViewById<CheckBox>(R.id.noshow)
            // A checked noshow box turns the warning off, so the stored flag is the inverse of the
            // checkbox.
            configs.setDisplayEmailWarning( ! cb.isChecked )
            // Falls back to "ResultKey" when no key was stored; the result Bundle is empty, so
            // listeners only learn that OK was pressed.
            val key = args.getString( KEYNAME, KEYNAME )
            setFragmentResult( key, Bundle() )
            dialog.dismiss()
        }
        val dialog = builder.create()
        return dialog
    }

    companion object {

        const val KEYNAME = "ResultKey"

        fun showDialog( mgr : FragmentManager, title : String, msg : String, keyName : String ) {
            val args = Bundle()
            args.putString("Title", title)
            args.putString("Message", msg)
            args.putString( KEYNAME, keyName)
            val dialog = OptionalMsgDialog()
            dialog.arguments = args
            dialog.show( mgr, "dialog" )
        }
    }
}
