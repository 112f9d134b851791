/*
 * Robolectric tests that drive whole screens. They cover the options screen writing what Configs
 * reads, the about screen, moving an older store by way of the document tree picker, and the
 * two-pane layout on a large landscape screen. Each test builds its store with TestStore, starts
 * MainActivity with startMain, acts through menus, clicks and faked activity results, and then
 * checks views, files and settings.
 */
package com.briderio.olmailreader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import com.briderio.stubs.LocalDocumentsProvider
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun optionsSetWhatConfigsReads() {
        TestStore.create(context)
        val main = startMain()
        main.subjects()
        // Robolectric records the started intent instead of launching it, so OptionsActivity is
        // built by hand below.
        main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.Options, 0)
        assertEquals(OptionsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val options = Robolectric.buildActivity(OptionsActivity::class.java).setup().get()
        val fragment = options.supportFragmentManager.fragments[0] as OptionsActivity.OptionsFragment
        // DisplayNames starts off and one click turns it on. EmailWarning starts checked, so one
        // click turns it off. A fresh Configs must see each change straight after the click.
        assertFalse(Configs(context).shouldDisplayNames())
        fragment.findPreference<CheckBoxPreference>("DisplayNames")!!.performClick()
        assertTrue(Configs(context).shouldDisplayNames())
        val warning = fragment.findPreference<CheckBoxPreference>("EmailWarning")!!
        assertTrue(warning.isChecked)
        warning.performClick()
        assertFalse(Configs(context).shouldDisplayEmailWarning())
    }

    @Test
    fun aboutShowsVersionYearsAndLinkAndGoesUp() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 1.2.0", about.findViewById<TextView>(R.id.Version).text.toString())
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals("Copyright © 2012 - $year Briderio", about.findViewById<TextView>(R.id.cp).text.toString())
        val link = about.findViewById<TextView>(R.id.WebLink).text as Spanned
        assertEquals(1, link.getSpans(0, link.length, URLSpan::class.java).size)
        // Home, the up arrow, must finish the activity.
        about.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(about.isFinishing)
    }

    @Test
    fun migrationMovesAnOlderStoreIntoTheAppFolder() {
        // The old store sits in an OlMailReader folder at the external storage root, and startMain
        // is expected to offer to move it in the fragment tagged migrate.
        val old = File(Environment.getExternalStorageDirectory(), "OlMailReader")
        TestStore.create(context, dir = old)
        // Empty holds only a text file and no store, so picking it must be refused with the
        // badfolder toast.
        File(Environment.getExternalStorageDirectory(), "Empty").mkdirs()
        File(Environment.getExternalStorageDirectory(), "Empty/notes.txt").writeText("x")
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(LocalDocumentsProvider.AUTHORITY)
        val main = startMain()
        TestStore.waitUntil { main.supportFragmentManager.findFragmentByTag("migrate")?.view != null }
        val migrate = main.supportFragmentManager.findFragmentByTag("migrate")!!.requireView()
        // Clicks Select, checks that it asked for a document tree, and answers with the tree URI
        // of the named folder under the stub provider's authority.
        fun pick(folder: String) {
            migrate.findViewById<Button>(R.id.select).performClick()
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            val tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, folder)
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        pick("Empty")
        // Select becoming visible again shows the pick was rejected.
        TestStore.waitUntil { migrate.findViewById<View>(R.id.select).visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.badfolder), ShadowToast.getTextOfLatestToast())

        // A folder whose entry can't be copied gives the choice back.
        File(Environment.getExternalStorageDirectory(), "Broken/A").mkdirs()
        // Here MailData.db holds only the text x, beside an empty folder A. No toast is checked,
        // only that Select comes back.
        File(Environment.getExternalStorageDirectory(), "Broken/MailData.db").writeText("x")
        pick("Broken")
        TestStore.waitUntil { migrate.findViewById<View>(R.id.select).visibility == View.VISIBLE }

        // The real store must finish the move: its mails list, Attachments.2.zip lands in
        // TestStore.dir, and the old folder is gone.
        pick("OlMailReader")
        assertEquals(listOf("Report", "Trip notes", "Welcome"), main.subjects())
        assertTrue(File(TestStore.dir(context), "Attachments.2.zip").exists())
        assertFalse(old.exists())
    }

    @Test
    @Config(qualifiers = "large-land")
    fun twoPanesShowTheMailBesideTheListAndTheMenuActsOnIt() {
        // large-land gives the layout with a details container, so a tapped row opens in
        // R.id.details beside the list.
        TestStore.create(context)
        // With the warning off, reply starts the mail app at once instead of showing the warning
        // dialog.
        Configs(context).setDisplayEmailWarning(false)
        val main = startMain()
        main.findViewById<ListView>(R.id.maillist).performItemClick(null, main.subjects().indexOf("Welcome"), 0)
        val pane = main.supportFragmentManager.findFragmentById(R.id.details) as MailViewFragment2
        assertEquals("Welcome", pane.requireView().findViewById<TextView>(R.id.subject).text.toString())
        assertNull(pane.requireView().findViewById<MaterialToolbar>(R.id.toolbar).navigationIcon)
        // Reply and export are on the activity's toolbar, not the pane's. The test waits for
        // ExportTxt to become enabled before using the menu.
        val menu = main.findViewById<MaterialToolbar>(R.id.toolbar).menu
        TestStore.waitUntil { menu.findItem(R.id.ExportTxt)?.isEnabled == true }
        menu.performIdentifierAction(R.id.reply, 0)
        // The started activity carries the send intent as EXTRA_INTENT, so the reply is read from
        // inside it.
        val reply = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("RE: Welcome", reply.getStringExtra(Intent.EXTRA_SUBJECT))

        menu.performIdentifierAction(R.id.ExportTxt, 0)
        val request = shadowOf(main).nextStartedActivityForResult
        val file = File(context.cacheDir, "Mail.txt")
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("Welcome all", file.readText())

        main.findViewById<ListView>(R.id.maillist).performItemClick(null, main.subjects().indexOf("Report"), 0)
        assertEquals("Report", pane.requireView().findViewById<TextView>(R.id.subject).text.toString())
        // Report has no To recipients: Welcome's list goes, and so does its copy menu.
        val to = pane.requireView().findViewById<TextView>(R.id.ToList)
        assertEquals("", to.text.toString())
        assertFalse(to.hasOnClickListeners())
    }
}
