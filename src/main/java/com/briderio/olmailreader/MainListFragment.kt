/*
 * Lists the mail of one folder and sends a tapped message to a viewer, either the details pane or
 * a dialog. On view creation it opens the database through the shared DataViewModel and stops if
 * the stored check value or schema version does not match. It then restores the root and folder
 * from saved state or Configs. Every folder change goes through displayFolder: drawer picks,
 * folder-picker results, searches and startup. displayFolder installs an empty SimpleCursorAdapter
 * and asks the model to load, and the rows come back through the folderCursor observer registered
 * in onCreate. currentRootID and currentFolder are the shared state, kept in the instance bundle
 * on rotation and in Configs on pause.
 */
package com.briderio.olmailreader

import android.app.Activity
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import com.briderio.utility.CreateDirectoryFailedException
import com.briderio.utility.MessageDialog
import com.google.android.material.navigation.NavigationView
import java.io.IOException

class MainListFragment : Fragment() {
    /**
     * Scoped to the activity, so the database and folder cursor are shared with other fragments of
     * that activity and outlive this fragment's recreation.
     */
    private val model: DataViewModel by lazy { ViewModelProvider(requireActivity())[DataViewModel::class.java] }
    /**
     * True when the activity layout shows a details view; decides whether messages open in that
     * pane or in a dialog.
     */
    private var dual_pane = false
    /**
     * -1 means no root chosen yet; it is set from saved state, Configs or a drawer item id.
     */
    private var currentRootID = -1L
    private var currentFolder: MailFolder? = null
    /**
     * Replaced by each displayFolder call; the folderCursor observer and the row click listener
     * both rely on displayFolder having created it first.
     */
    private lateinit var adapter: SimpleCursorAdapter
    private lateinit var searchView: SearchView
    /**
     * Set by displayFolder when a query is given; onBackPressed uses it to drop the filter instead
     * of letting back proceed.
     */
    private var isFiltered = false
    /**
     * Position of the tapped row, reapplied when a new cursor arrives; displayFolder resets it to
     * -1, which disables ExportTxt in dual pane.
     */
    private var listSelection = 0
    /**
     * Launches the options screen; its result is ignored.
     */
    private val setOptions=registerForActivityResult(ActivityResultContracts.StartActivityForResult()){}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A layout without a details view counts as single pane.
        dual_pane = requireActivity().findViewById<View>(R.id.details)?.isVisible ?: false

        try {
            // A missing storage directory shows NoDbDialog and stops setup here, leaving the list
            // unbound; any other IO error ends the activity.
            model.db.openDatabase(requireContext())
        } catch (_: CreateDirectoryFailedException) {
            NoDbDialog().show( parentFragmentManager, "nodb")
            return
        } catch (e: IOException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            requireActivity().finish()
            return
        }

        // The database carries a check value that must equal mailCount * 5 - 13, so with 10 mails
        // it must be 37. The same number is reused below as the key that tells whether Configs
        // still describes this database.
        val integrity = model.db.mailCount * 5 - 13
        if (model.db.integrityCheckValue != integrity) {
            Toast.makeText(context, getString(R.string.badintegrity), Toast.LENGTH_LONG).show()
            requireActivity().finish()
            return
        }

        // An older schema and one whose version cannot be read both end the activity after the
        // same message.
        try {
            if (model.db.dbVersion < model.db.mCurrentVersion) {
                MessageDialog.showDialog(parentFragmentManager, getString(R.string.datatooold))
                requireActivity().finish()
                return
            }
        } catch (_: SQLiteException) {
            MessageDialog.showDialog(parentFragmentManager, getString(R.string.datatooold))
            requireActivity().finish()
            return
        }

        val showFolder = view.findViewById<TextView>(R.id.headerText)
        // Opens the folder picker on the current root and folder; currentFolder must be set by the
        // time the header is tapped.
        showFolder.setOnClickListener {
            val dlg = PickFolderFragment()
            dlg.arguments = bundleOf(
                Pair("RootID", currentRootID),
                Pair("FolderID", currentFolder!!.folderID)
            )
            dlg.show( parentFragmentManager, "pickfolder")
        }
        val imgView = view.findViewById<ImageView>(R.id.headerImg)
        // Tapping the icon behaves like tapping the header text.
        imgView.setOnClickListener {
            showFolder.performClick()
        }

        val mailList = view.findViewById<ListView>(R.id.maillist)
        // The progress bar doubles as the empty view, so it shows while loading; the observer
        // hides it when a loaded folder has no rows.
        mailList.emptyView = view.findViewById(R.id.prgBar)
        view.findViewById<ListView>(R.id.maillist).setOnItemClickListener { _: AdapterView<*>?, _: View?, i: Int, _: Long ->
            listSelection = i
            // Columns are read by position: 0 id, 3 subject, 4 sent date, 5 body, 6 body text. The
            // query behind folderCursor must keep this order; a null subject or body text becomes
            // an empty string.
            val cursor = adapter.getItem(i) as Cursor
            val mailID = cursor.getLong(0)
            val subject = if (cursor.isNull(3)) "" else cursor.getString(3)
            val body = cursor.getString(5)
            val bodyText = if (cursor.isNull(6)) "" else cursor.getString(6)
            val sentDate = cursor.getString(4)

            showEmail(mailID, subject, body, bodyText, sentDate)

            // Refreshes the menu so onPrepareOptionsMenu can enable ExportTxt for the new
            // selection.
            requireActivity().invalidateOptionsMenu()
        }

        val navView = requireActivity().findViewById<NavigationView>(R.id.nav_view)
        // Drawer item ids are root folder ids. Switching to another root opens that root's first
        // folder, while reselecting the current root keeps the open folder.
        navView.setNavigationItemSelectedListener { menuItem ->
            currentRootID = menuItem.itemId.toLong()
            menuItem.isChecked = true
            if (currentFolder == null || currentRootID != currentFolder?.rootID)
                currentFolder =
                    model.db.getFolder(model.db.getFirstFolder(currentRootID))
            displayFolder(null)
            val drawerLayout =
                requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout)
            drawerLayout.closeDrawer(GravityCompat.START)
            true
        }

        // Result of the folder picker; only RESULT_OK replaces the folder, built from the bundle
        // with -1 for missing ids.
        setFragmentResultListener(PICKFOLDERKEY) { _, bundle ->
            if (bundle.getInt("ResultCode") == Activity.RESULT_OK) {
                currentFolder=MailFolder().apply {
                    folderID = bundle.getLong("FolderID", -1L)
                    name = bundle.getString("FolderName")
                    rootID = bundle.getLong("RootID", -1L)
                }
                displayFolder(null)
            }
        }

        var firstRun=false
        // After rotation both values come from the bundle; a fresh start consults Configs.
        if (savedInstanceState != null) {
            currentRootID = savedInstanceState.getLong("RootID")
            currentFolder = savedInstanceState.getParcelable<MailFolder>("CurrentFolder")
        } else {
            val config = Configs(requireContext())
            // When the stored key equals this database's check value, saved ids are trusted.
            // Otherwise only the saved names are matched, and the new key is stored.
            when (integrity) {
                config.dbKey -> {
                    currentRootID = config.lastRootFolderId
                    // A non-positive saved id leaves only the saved name; with no name either, the
                    // first root is used and firstRun skips restoring the folder.
                    if (currentRootID <= 0L) {
                        val rootFolder = config.lastRootFolder
                        if (rootFolder == null) {
                            currentRootID = model.db.getFirstRootFolder()
                            firstRun = true
                        } else
                            currentRootID = model.db.findRootFolder(rootFolder)
                    }

                    // Replaces a root id the database does not have with its first root, and then
                    // the folder is not restored either.
                    if (!model.db.isRootFolderExists(currentRootID)) {
                        currentRootID = model.db.getFirstRootFolder()
                        firstRun = true
                    }

                    if(!firstRun) {
                        val folderKey = config.lastFolder
                        currentFolder=model.db.getFolder(folderKey)
                    }
                }

                else -> {
                    // Records the new key so the next start trusts saved ids.
                    config.dbKey = integrity
                    val rootFolder = config.lastRootFolder
                    if (rootFolder != null) {
                        currentRootID = model.db.findRootFolder(rootFolder)
                        if(currentRootID!=-1L) {
                            // Ids saved under a different key are not used, so the folder is
                            // looked up by name within the matched root.
                            var folder = config.lastFolderName!!
                            val FolderId = model.db.findFolder(currentRootID, folder)
                            if (FolderId != -1L)
                                currentFolder = model.db.getFolder(FolderId)
                        }
                    }

                    if (!model.db.isRootFolderExists(currentRootID))
                        currentRootID = model.db.getFirstRootFolder()
                }
            }

            // Menu ids are root ids narrowed to Int; item is null when no drawer entry matches,
            // and then nothing is checked.
            val item=navView.menu.findItem(currentRootID.toInt())
            item?.isChecked=true

            // Any path that left the folder unset falls back to the root's first folder.
            if(currentFolder==null){
                currentFolder=model.db.getFolder(model.db.getFirstFolder(currentRootID))
            }
        }

        // Reloads the list on every successful start, restored or fresh.
        displayFolder(null)

        // Adds a details fragment only once; after rotation the fragment manager already holds it.
        if (dual_pane) {
            if (this.parentFragmentManager.findFragmentById(R.id.details) == null)
                parentFragmentManager.beginTransaction().add(R.id.details, MailViewFragment2())
                    .commit()
        }

    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.main, container, false)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Registered with the fragment as owner, before any view exists. Each delivery goes into
        // the adapter that displayFolder created last.
        model.folderCursor.observe(this) { cursor: Cursor? ->
            if (cursor != null) {
                adapter.swapCursor(cursor)
                adapter.setViewBinder(MailViewBinder(requireContext()))
                // With no rows the progress bar, acting as empty view, would otherwise keep
                // showing.
                if (adapter.count == 0) {
                    val pbar = requireView().findViewById<ProgressBar>(R.id.prgBar)
                    pbar.visibility = View.GONE
                }
                if (dual_pane)
                    requireView().findViewById<ListView>(R.id.maillist).choiceMode =
                        ListView.CHOICE_MODE_SINGLE
                // Returns the list to the tapped row; after a fresh displayFolder the position is
                // -1.
                requireView().findViewById<ListView>(R.id.maillist).setSelection(listSelection)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Saves root id, root name, and folder id and name, so the next start can restore by id
        // or, under a new key, by name.
        val config = Configs(requireContext())
        config.lastRootFolderId = currentRootID
        // Folder fields are written only when a folder is set.
        currentFolder?.also {
            config.lastRootFolder = model.db.getFolder(currentRootID)?.name
            config.lastFolder = it.folderID
            config.lastFolderName = it.name
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("RootID", currentRootID)
        outState.putParcelable("CurrentFolder", currentFolder)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.mainmenu, menu)
        val item = menu.findItem(R.id.MenuSearch)
        // Kept in a field so onNewSearch can set its query, which needs this menu to exist first.
        searchView = item.actionView as SearchView
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        val searchableInfo: SearchableInfo? = searchManager?.getSearchableInfo(requireActivity().componentName)
        searchView.setSearchableInfo(searchableInfo)
        // Submitting stores the query in recent suggestions and reloads the folder filtered;
        // closing reloads it unfiltered. Typing alone does nothing.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if(query==null) return false
                val suggestions = SearchRecentSuggestions(
                    requireActivity(),
                    SuggestionProvider.AUTHORITY,
                    SuggestionProvider.MODE
                )
                suggestions.saveRecentQuery(query, null)
                requireActivity().runOnUiThread { displayFolder(query) }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }
        })
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                requireActivity().runOnUiThread { displayFolder(null) }
                return false
            }

        })

        // Sets the same text again on focus, without submitting.
        searchView.setOnQueryTextFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (hasFocus) searchView.setQuery(searchView.query.toString(), false)
        }

        // Keyed on the DualPane resource rather than dual_pane, which comes from the layout.
        if(!resources.getBoolean(R.bool.DualPane)){
            menu.findItem(R.id.ExportTxt).isVisible = false
            menu.removeItem(R.id.reply)
            menu.removeItem(R.id.replyall)
            menu.removeItem(R.id.forward)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if(resources.getBoolean(R.bool.DualPane)) {
            val item = menu.findItem(R.id.ExportTxt)
            // Export is enabled only while a row is selected.
            item?.isEnabled = listSelection != -1
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.Options -> setOptions.launch(Intent(requireContext(), OptionsActivity::class.java))
            R.id.About -> startActivity(Intent(requireContext(), AboutActivity::class.java))
            R.id.ClearHistory -> ClearHistoryDialog().show( parentFragmentManager, "clearhistory")
        }

        // Returns the superclass result even for items handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true only when no filter is active; otherwise it shows the whole folder again and
     * returns false.
     */
    fun onBackPressed():Boolean{
            if (isFiltered) {
                displayFolder(null)
            } else {
               return true
            }
        return false
    }

    fun onNewSearch(query: String){
        // Submits the query, which runs the submit listener set in onCreateOptionsMenu.
        searchView.setQuery(query, true)
    }

    /**
     * Does nothing until a folder is set. A null query shows the whole folder; any other value
     * filters it and marks the list as filtered. The adapter is replaced without a cursor, which
     * arrives through folderCursor.
     */
    fun displayFolder(query:String?) {
        if (currentFolder == null)
            return

        isFiltered = query!=null

        (requireView().findViewById<ListView>(R.id.maillist)).adapter = null

        view?.findViewById<TextView>(R.id.foldername)?.let { holder ->
            holder.text = currentFolder?.name
        }

        (requireActivity().supportFragmentManager.findFragmentById(R.id.details) as MailView?)?.clearEmail()
        // With the details pane cleared, the selection is reset and the menu refreshed so export
        // is disabled.
        listSelection = -1
        requireActivity().invalidateOptionsMenu()

        val args=Bundle().apply {
            // FolderID falls back to 0 only when currentFolder has no id; Query stays null for the
            // full folder.
            putLong("FolderID", currentFolder?.folderID?:0L)
            putString("Query", query)
        }

        // Maps named columns to row views; AttachCount and Importance go to indicator views, and
        // the observer attaches MailViewBinder when a cursor arrives.
        adapter = SimpleCursorAdapter(
            context,R.layout.mailrow,null,
            arrayOf("Name", "SentDate", "Subject", "AttachCount", "Importance"),
            intArrayOf(R.id.Name,R.id.SentDate,R.id.Subject, R.id.IndLink, R.id.IndImp),0
        )

        requireView().findViewById<ListView>(R.id.maillist).adapter = adapter

        // Loaded once the adapter is in place: a quick load can deliver before launch returns.
        model.loadMailFolder(args)
    }

    /**
     * In dual pane the bundle goes to the MailView in the details container; otherwise it becomes
     * the arguments of a new MailViewFragment2 shown as a dialog.
     */
    private fun showEmail(mailID: Long, subject: String, body: String, bodyText: String, sentDate: String) {
        // The label lets the inner apply refer to this bundle rather than to the new fragment.
        Bundle().apply bundle@{
            putBoolean("DualPane", dual_pane)
            putLong("FolderID", currentFolder?.folderID ?: -1L)
            putLong("MailID", mailID)
            putString("Subject", subject)
            putString("Body", body)
            putString("BodyText", bodyText)
            putString("SentDate", sentDate)
            if (dual_pane) {
                (parentFragmentManager.findFragmentById(R.id.details) as MailView).displayEmail(this)
            } else {
                MailViewFragment2().apply {
                    arguments = this@bundle
                }.show(parentFragmentManager, "mailview")
            }
        }
    }
}
