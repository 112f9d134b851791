/*
 * Robolectric tests of the mail list in MainActivity, run on the store TestStore.create writes.
 * They check what each row shows, the folder picker opened from the header, and search with its
 * saved suggestions. Each test starts the activity, waits for the rows through subjects(), and
 * then checks the list's adapter and views.
 */
package com.briderio.olmailreader

import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailListTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun store() {
        TestStore.create(context)
    }

    @Test
    fun rowsShowSenderClipAndImportance() {
        val activity = startMain()
        activity.subjects()
        val list = activity.findViewById<ListView>(R.id.maillist)
        // Only the first three rows are built, straight from the adapter, so nothing depends on
        // what the ListView has laid out.
        val rows = (0 until 3).map { list.adapter.getView(it, null, list) }
        assertEquals("Fia Gren (fia@work.example)", rows[0].findViewById<TextView>(R.id.Name).text.toString())
        // The clip icon shows on the first two rows only.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE),
            rows.map { it.findViewById<View>(R.id.IndLink).visibility })
        val importance = rows.map { it.findViewById<ImageView>(R.id.IndImp) }
        // Importance is a down arrow on row 0, hidden on row 1 and an exclamation mark on row 2.
        // The drawable's resource id tells which.
        assertEquals(R.drawable.downarrow, shadowOf(importance[0].drawable).createdFromResId)
        assertEquals(View.INVISIBLE, importance[1].visibility)
        assertEquals(R.drawable.exclamation, shadowOf(importance[2].drawable).createdFromResId)
    }

    @Test
    fun pickFolderOpensToTheCurrentFolderAndShowsThePickedOne() {
        val activity = startMain()
        activity.subjects()
        // Tapping the header opens the picker tagged pickfolder. Its header names the current
        // folder and its tree starts with two top-level rows.
        activity.findViewById<TextView>(R.id.headerText).performClick()
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("pickfolder")?.view != null }
        var picker = activity.supportFragmentManager.findFragmentByTag("pickfolder") as PickFolderFragment
        val tree = picker.requireView().findViewById<ListView>(R.id.itemList)
        assertEquals("Personal", picker.requireView().findViewById<TextView>(R.id.headerText).text.toString())
        assertEquals(2, tree.adapter.count)
        // Expand Inbox, then pick Family below it.
        tree.adapter.getView(0, null, tree).findViewById<View>(R.id.LevelImg).performClick()
        // Expanding inserts the children right under their parent, so Family becomes row 1.
        assertEquals(listOf("Inbox", "Family", "Old"), (0 until tree.adapter.count).map { (tree.adapter.getItem(it) as MailFolder).name })
        // Picking Family closes the picker, and the list shows Family's single mail.
        tree.performItemClick(null, 1, 1)
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("pickfolder") == null }
        assertEquals(listOf("Dinner"), activity.subjects())

        // Opened again it shows Family, under its expanded parent; closing it changes nothing.
        activity.findViewById<TextView>(R.id.headerText).performClick()
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("pickfolder")?.view != null }
        picker = activity.supportFragmentManager.findFragmentByTag("pickfolder") as PickFolderFragment
        val tree2 = picker.requireView().findViewById<ListView>(R.id.itemList)
        // 3 counts Inbox, Family and Old.
        assertEquals(3, tree2.adapter.count)
        // The folder icon expands its row too: Old shows Trash.
        tree2.adapter.getView(2, null, tree2).findViewById<View>(R.id.ImageView01).performClick()
        assertEquals(4, tree2.adapter.count)
        picker.dismiss()
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("pickfolder") == null }
        assertEquals(listOf("Dinner"), activity.subjects())
    }

    @Test
    fun searchFiltersSavesSuggestionsAndBackClears() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.subjects()
        val search = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu
            .findItem(R.id.MenuSearch).actionView as SearchView
        // Submitting lake narrows the list to one mail. Back clears the filter and all three
        // subjects return.
        search.setQuery("lake", true)
        assertEquals(listOf("Trip notes"), activity.subjects())
        activity.onBackPressed()
        assertEquals(listOf("Report", "Trip notes", "Welcome"), activity.subjects())
        // A new ACTION_SEARCH intent carries its query in SearchManager.QUERY; this one matches a
        // sender address.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fia@"))
        assertEquals(listOf("Report"), activity.subjects())

        val suggestions = Uri.parse("content://${SuggestionProvider.AUTHORITY}/suggestions")
        // Counts rows in the suggestion provider. Both queries, lake and fia@, must be saved, and
        // confirming Clear History must bring the count to 0.
        fun saved() = context.contentResolver.query(suggestions, null, null, null, null)!!.use { it.count }
        TestStore.waitUntil { saved() == 2 }
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ClearHistory, 0)
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("clearhistory") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("clearhistory") as ClearHistoryDialog).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestStore.waitUntil { saved() == 0 }
    }
}
