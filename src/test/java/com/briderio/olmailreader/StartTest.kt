/*
 * Robolectric tests that start MainActivity against a mail store which TestStore writes where the
 * app looks for it, or against no store at all. Each test builds the store first, starts the
 * activity and then polls with TestStore.waitUntil until loading finishes off the main thread. The
 * result can show in the mail list, the drawer menu or a dialog. Default shared preferences carry
 * the last place between launches, so some tests start the activity twice and check which root and
 * folder come back.
 */
package com.briderio.olmailreader

import android.database.sqlite.SQLiteDatabase
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.briderio.utility.MessageDialog
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * setup() takes the activity through create, start and resume, so any loading it begins is already
 * under way when the instance is returned.
 */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The subjects in the main list once the folder has loaded. */
fun MainActivity.subjects(): List<String> {
    // A missing view or adapter counts as zero rows, so polling goes on instead of failing; the
    // elvis binds before the comparison.
    TestStore.waitUntil { findViewById<ListView?>(R.id.maillist)?.adapter?.count ?: 0 > 0 }
    val list = findViewById<ListView>(R.id.maillist)
    // Builds each row's view through the adapter, so rows off screen still count; subjects come
    // back in adapter order.
    return (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.Subject).text.toString()
    }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun noDatabaseShowsNoDbDialog() {
        val activity = startMain()
        // The check finishes after setup returns, so the "nodb" fragment appears only after
        // polling.
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("nodb") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("nodb") as NoDbDialog).dialog as AlertDialog
        val text = dialog.findViewById<TextView>(R.id.msg_text)!!.text as Spanned
        // single() also asserts that the message holds exactly one link.
        val link = text.getSpans(0, text.length, URLSpan::class.java).single()
        assertEquals("OlMail Exporter", text.substring(text.getSpanStart(link), text.getSpanEnd(link)))
        // The positive button ends the activity; the test passes once isFinishing turns true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestStore.waitUntil { activity.isFinishing }
    }

    @Test
    fun startShowsRootsAndFirstFolderNewestFirst() {
        TestStore.create(context)
        val activity = startMain()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Only the two roots become menu items, in folder ID order; subfolders such as Inbox or
        // Family do not.
        assertEquals(listOf("Personal", "Work"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Start opens Personal's first folder, Inbox 2, whose mails 12, 11 and 10 sort newest
        // first by date.
        assertEquals(listOf("Report", "Trip notes", "Welcome"), activity.subjects())
        assertEquals("Inbox", activity.findViewById<TextView>(R.id.foldername).text.toString())
    }

    @Test
    fun databaseChecksRefuseBadIntegrityAndOldVersions() {
        // Passing checkValue 99 replaces the integrity value the app expects, so start-up shows
        // the badintegrity toast and finishes.
        TestStore.create(context, checkValue = 99)
        val bad = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestStore.waitUntil { bad.get().isFinishing }
        assertEquals(context.getString(R.string.badintegrity), ShadowToast.getTextOfLatestToast())
        // A refused store showed no place, so none is remembered for the next, good store.
        bad.pause().stop().destroy()
        TestStore.create(context)
        assertEquals(listOf("Report", "Trip notes", "Welcome"), startMain().subjects())

        // Version 119 is below the 120 that TestStore writes by default, and the app refuses it
        // with a MessageDialog tagged "message".
        TestStore.create(context, version = 119)
        val old = startMain()
        TestStore.waitUntil { old.isFinishing }
        assertTrue(old.supportFragmentManager.findFragmentByTag("message") is MessageDialog)

        // A store with no version at all is refused the same way, before any folder shows.
        SQLiteDatabase.openDatabase(TestStore.create(context).path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL("ALTER TABLE IntCheck DROP COLUMN Version") }
        val unversioned = startMain()
        TestStore.waitUntil { unversioned.isFinishing }
        assertTrue(unversioned.supportFragmentManager.findFragmentByTag("message") is MessageDialog)
        assertEquals("", unversioned.findViewById<TextView>(R.id.foldername).text.toString())
    }

    @Test
    fun drawerShowsTheChosenRootsFirstFolder() {
        TestStore.create(context)
        val activity = startMain()
        // Lets the first folder finish loading before the drawer choice is made.
        activity.subjects()
        // Item 5 is the Work root, folder 5 in TestStore; its first folder, Inbox 6, holds only
        // Meeting.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(5, 0)
        assertEquals(listOf("Meeting"), activity.subjects())
    }

    @Test
    fun placeIsRememberedAndFoundByNameInANewExport() {
        TestStore.create(context)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().subjects()
        controller.get().findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(5, 0)
        controller.get().subjects()
        // The full lifecycle down to destroy stands in for closing the app before the next launch
        // reads the saved place.
        controller.pause().stop().destroy()
        assertEquals(listOf("Meeting"), startMain().subjects())

        // Another export: the saved IDs no longer count, the names do.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The root is stored by name as well as by ID.
        assertEquals("Work", prefs.getString("LastRootName", null))
        // The saved IDs now point at Personal (1) and its Inbox (2), yet the relaunch still shows
        // Work's Meeting, so the saved name decides.
        prefs.edit().putLong("DbKey", 1).putLong("LastRootID", 1).putLong("LastFolder", 2).apply()
        assertEquals(listOf("Meeting"), startMain().subjects())
    }
}
