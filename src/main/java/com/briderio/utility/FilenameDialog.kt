/*
 * Asks the user for a file name to save under, offering the platform document creator first and a
 * built-in name dialog otherwise. The caller packs Hint, DefaultName, Ext and RequestCode into one
 * Bundle. showSaveDialog either launches ACTION_CREATE_DOCUMENT with that request code or hands
 * the Bundle to showDialog as fragment arguments. On OK the dialog builds a File from the name,
 * the extension and the chosen storage root, then passes it with the same Bundle to the host
 * activity.
 */
package com.briderio.utility

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.briderio.olmailreader.R
import java.io.File

class FilenameDialog : DialogFragment() {

    /**
     * Must be implemented by the host activity; the OK handler casts the activity to this type
     * with as, so any other host throws a ClassCastException.
     */
    interface FilenameDialogListener {

        /**
         * params is the same Bundle the dialog was shown with, so the caller can read back its own
         * keys such as RequestCode.
         */
        fun onFilenameOK( file : File, params : Bundle )

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        val builder = AlertDialog.Builder(activity!!)
        val v = activity!!.layoutInflater.inflate(R.layout.savedlg, null)
        val nameBox = v.findViewById<EditText>(R.id.NameBox)
        nameBox.hint = args.getString("Hint")
        nameBox.setText(args.getString("DefaultName"))

        // Storage options are determined each time the dialog is built, before count, labels and
        // paths are read here and in the OK handler.
        StorageOptions.determineStorageOptions()
        // With a single storage location the picker row is hidden and OK saves straight into the
        // external storage root.
        if(StorageOptions.count == 1) {
            v.findViewById<View>(R.id.Storagep).visibility = View.GONE
            v.findViewById<View>(R.id.StorageBox).visibility = View.GONE
        }
        else {
            // Spinner entries come from labels in order, and the OK handler uses the selected
            // position to index paths, so both lists must line up.
            val adapter = ArrayAdapter(
                    activity!!,
                    android.R.layout.simple_spinner_item,
                    StorageOptions.labels)
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item )
            val spinner = v.findViewById<Spinner>(R.id.StorageBox)
            spinner.adapter = adapter
        }
        builder.setView(v)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            val nb = v.findViewById<EditText>(R.id.NameBox)
            val nbtext = nb.text
            // The text watcher only runs after an edit, so with an empty DefaultName OK starts
            // enabled; this check keeps the dialog open and shows a toast instead.
            if (nbtext.isEmpty()) {
                Toast.makeText(activity, R.string.nonemptystr, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            dialog.dismiss()
            var s = nb.text.toString()
            // Ext is required; it is appended unless already present, so "notes" with ".txt"
            // becomes "notes.txt" while "notes.txt" stays as is.
            if (!s.endsWith(args.getString("Ext")!!)) {
                s += args.getString("Ext")!!
            }
            var f : File
            if(StorageOptions.count == 1) {
                val sd = Environment.getExternalStorageDirectory()
                f = File(sd, s)
            }
            else {
                // The selected position indexes paths, so position 1 picks the second path and the
                // name is resolved inside that directory.
                val dirIndex = v.findViewById<Spinner>(R.id.StorageBox).selectedItemPosition
                val path = StorageOptions.paths[dirIndex]
                f = File(path)
                f = File(f, s)
            }
            (activity as FilenameDialogListener).onFilenameOK(f, args)

        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        val nb = v.findViewById<EditText>(R.id.NameBox)
        // OK is only enabled while a file name is entered
        nb.addTextChangedListener( object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                okBtn.isEnabled = s.isNotEmpty()
            }
        })

        return(dialog)
    }

    companion object {

        // Prefers the system document creator; falls back to the built-in dialog
        fun showSaveDialog( parent : FragmentActivity, params : Bundle ) {
            // ACTION_CREATE_DOCUMENT exists from KitKat on; its result arrives in the caller's
            // onActivityResult under RequestCode, not through FilenameDialogListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_TITLE, params.getString("DefaultName"))
                    parent.startActivityForResult(intent, params.getInt("RequestCode"))
                }
                catch (ex : ActivityNotFoundException) {
                    showDialog( parent.supportFragmentManager, params )
                }

            } else {
                showDialog( parent.supportFragmentManager, params )
            }
        }

        /**
         * Same flow as the activity version, but the intent is started from the fragment so that
         * fragment's onActivityResult receives the result.
         */
        fun showSaveDialog( parent : Fragment, params : Bundle ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_TITLE, params.getString("DefaultName"))
                    parent.startActivityForResult(intent, params.getInt("RequestCode"))
                }
                catch (ex : ActivityNotFoundException) {
                    showDialog( parent.fragmentManager, params )
                }

            } else {
                showDialog( parent.activity!!.supportFragmentManager, params )
            }
        }

        /**
         * The Bundle becomes the fragment arguments, so it survives recreation and is read back in
         * onCreateDialog; mgr must not be null.
         */
        fun showDialog( mgr : FragmentManager?, args : Bundle) {
            val dialog = FilenameDialog()
            dialog.arguments = args
            dialog.show( mgr!!, "dialog" )
        }
    }
}
