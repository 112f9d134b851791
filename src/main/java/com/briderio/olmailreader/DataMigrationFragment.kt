package com.briderio.olmailreader

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.briderio.utility.BaseDialogFragment
import com.google.android.material.appbar.MaterialToolbar

/**
 * DataMigrationFragment extends BaseDialogFragment
 * The dialog that appears when asking if you wish to migrate the manager data to external files
 */
class DataMigrationFragment : BaseDialogFragment() {
    /**
     * Scoped to the activity, so migrateState outlives this dialog and the activity sees the same
     * state.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java) //The ViewModel shared with the activity
    }

    /** selectDataDir
     * The ActivityResultLauncher used to access the SAF (Storage Access Framework)
     */
    private val selectDataDir = registerForActivityResult(object : ActivityResultContracts.OpenDocumentTree() {
        override fun createIntent(context: Context, input: Uri?): Intent {
            val intent = super.createIntent(context, input)
            // Asks the picker for read and write access to the chosen tree; assigning replaces any
            // flags the default intent carried.
            intent.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            return intent
        }
    }, object : ActivityResultCallback<Uri?> { //The callback passed as the second param
        override fun onActivityResult(uri: Uri?) {
            // A null Uri means no directory was chosen; the dialog stays as it was, with the
            // select button still usable.
            if (uri == null) return
            val msg: TextView = requireView().findViewById(R.id.msg)
            msg.text = getString(R.string.movingdata)
            val button: Button = requireView().findViewById(R.id.select)
            // The button is hidden while migrating so a second migration cannot be started; an
            // error state (3) shows it again.
            button.visibility = View.GONE
            val bar: ProgressBar = requireView().findViewById(R.id.prgBar)
            bar.visibility = View.VISIBLE
            val context = requireContext()
            // The outcome arrives through migrateState, observed in onViewCreated.
            model.migrateData(context, uri)
        }
    })

    override fun getLayoutID(): Int {
        return R.layout.migrateprg
    }

    /** getResultKey
     * @return - the fragment result key needed by BaseDialogFragment
     */
    override fun getResultKey(): String {
        return KEYNAME
    }

    /** onViewCreated
     * Code that must be ran once the view is created
     * @param view - this dialog fragment's view
     * @param savedInstanceState - saved data from a Bundle
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: MaterialToolbar = requireView().findViewById(R.id.toolbar)
        toolbar.setTitle(R.string.app_name)
        // With no navigation icon, the toolbar offers no way out; leaving is only by the back key
        // handler or a finished migration.
        toolbar.navigationIcon = null
        val msg: TextView = requireView().findViewById(R.id.msg)
        // The message string holds HTML markup, so it is rendered rather than shown raw.
        msg.text = HtmlCompat.fromHtml(getString(R.string.migratemsg), HtmlCompat.FROM_HTML_MODE_COMPACT)
        val select: Button = requireView().findViewById(R.id.select)
        select.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A null start location lets the picker open wherever it defaults to.
                selectDataDir.launch(null)
            }
        })
        //Set up an observable for the migration state changes
        model.migrateState.observe(viewLifecycleOwner, object : Observer<Int?> {
            override fun onChanged(t: Int?) {
                if (t == null) return
                if (t == 1) { //Good
                    dismiss()
                    // LiveData replays its last value to new observers, so leaving 1 here would
                    // make a later copy of this dialog dismiss itself at once.
                    model.migrateState.value = 2 //Complete
                }
                else if (t == 3) { //Error
                    // On error, the view goes back to its first state so another directory can be
                    // picked.
                    val msg: TextView = requireView().findViewById(R.id.msg)
                    msg.text = HtmlCompat.fromHtml(getString(R.string.migratemsg), HtmlCompat.FROM_HTML_MODE_COMPACT)
                    val button: Button = requireView().findViewById(R.id.select)
                    button.visibility = View.VISIBLE
                    val bar: ProgressBar = requireView().findViewById(R.id.prgBar)
                    bar.visibility = View.GONE
                }
            }
        })
    }

    /** onResume
     * Code run when this dialog really starts
     */
    override fun onResume() {
        super.onResume()
        //The back key finishes the activity instead of only closing the dialog
        val dialog: Dialog? = dialog
        if (dialog != null) {
            // The dialog exists by onResume, so the key listener can be attached here.
            dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(di: DialogInterface?, key: Int, event: KeyEvent?): Boolean {
                    if (key == KeyEvent.KEYCODE_BACK) {
                        // Back finishes the activity rather than only closing the dialog;
                        // returning true keeps the dialog's own cancel from running.
                        requireActivity().finish()
                        val current: Dialog? = this@DataMigrationFragment.dialog
                        // The listener is cleared so further back events while finishing do not
                        // call finish again.
                        if (current != null) current.setOnKeyListener(null)
                        return true
                    }
                    return false
                }
            })
        }
    }
}
