/*
 * Robolectric tests of one mail opened from the list into the fragment tagged mailview. They cover
 * the header and body, copying an address, opening attachments, reply, reply all, forward and
 * export. The helpers tap a row, wait for the fragment's view, find dialog fragments by tag, and
 * run toolbar items while idling the main looper so that posted work ends before the checks.
 */
package com.briderio.olmailreader

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        TestStore.create(context)
        activity = startMain()
        activity.subjects()
    }

    /** Taps the row with this subject and returns the mail view it opens. */
    private fun open(subject: String): MailViewFragment2 {
        val list = activity.findViewById<ListView>(R.id.maillist)
        // The row index comes from the subject order subjects() reports, so tests name mails by
        // subject.
        list.performItemClick(null, activity.subjects().indexOf(subject), 0)
        // Waiting until the fragment's view exists lets callers read its fields at once.
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("mailview")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("mailview") as MailViewFragment2
    }

    private fun MailViewFragment2.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun dialog(tag: String): AlertDialog {
        // Returns the AlertDialog behind the tagged dialog fragment, so its buttons and list rows
        // can be clicked.
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun tapLink(view: MailViewFragment2) {
        // Calls the first ClickableSpan of the attachment link directly, as a tap on it would.
        val link = view.requireView().findViewById<TextView>(R.id.attachLink)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java)[0].onClick(link)
    }

    private fun menu(view: MailViewFragment2, id: Int) {
        view.requireView().findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        // Runs what the menu action posted before the test looks at started activities or dialogs.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun readMailShowsHeaderAndBodyAndFoldsTheHeader() {
        val view = open("Welcome")
        assertEquals("Welcome", view.text(R.id.subject))
        // With DisplayNames off, only names show, and To puts each recipient on its own line.
        assertEquals("Anna Berg", view.text(R.id.From))
        assertEquals("Me Reader\nBob Stone", view.text(R.id.ToList))
        assertEquals("Carl Dahl", view.text(R.id.cc))
        assertEquals("Dora Eng", view.text(R.id.bcc))
        assertTrue(view.text(R.id.date).isNotBlank())
        val web = view.requireView().findViewById<WebView>(R.id.MailView)
        // The body is loaded as HTML data with a base URL; the shadow keeps the last such load.
        assertEquals("<p>Welcome <b>all</b></p>", shadowOf(web).lastLoadDataWithBaseURL.data)
        fun copies(view: MailViewFragment2) =
            listOf(R.id.ccPrefix, R.id.cc, R.id.bccPrefix, R.id.bcc).map { view.requireView().findViewById<View>(it).visibility }
        // Cc and Bcc, with their prefixes, start hidden, and each tap on the header layout toggles
        // all four.
        assertEquals(List(4) { View.GONE }, copies(view))
        view.requireView().findViewById<View>(R.id.headerlayout).performClick()
        assertEquals(List(4) { View.VISIBLE }, copies(view))
        view.requireView().findViewById<View>(R.id.headerlayout).performClick()
        assertEquals(List(4) { View.GONE }, copies(view))

        // The back arrow closes the dialog; a mail without Cc or Bcc shows neither, even unfolded.
        val toolbar = view.requireView().findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("mailview") == null }
        val other = open("Trip notes")
        assertEquals("Me Reader\nLake Club", other.text(R.id.ToList))
        other.requireView().findViewById<View>(R.id.headerlayout).performClick()
        assertEquals(List(4) { View.GONE }, copies(other))
    }

    @Test
    fun copyAddressPutsTheChoiceOnTheClipboard() {
        // With DisplayNames on, tapping a To list of two recipients offers four choices. Row 3
        // must put the second recipient's bare address on the clipboard.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DisplayNames", true).apply()
        val view = open("Welcome")
        view.requireView().findViewById<View>(R.id.ToList).performClick()
        val dialog = dialog("copyemail")
        assertEquals(4, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 3, 0)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("bob@example.com", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun attachmentsOpenThroughTheFileProviderAndGoWithTheView() {
        var view = open("Trip notes")
        // A single attachment is linked by its file name and opens directly; a mail with more
        // shows a count and a list.
        assertEquals("notes.txt", view.text(R.id.attachLink))
        tapLink(view)
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The view intent uses the app's FileProvider authority and the type from the .txt
        // extension. The copy lives in the external files folder.
        assertEquals("com.briderio.olmailreader.fileProvider", started.data!!.authority)
        assertEquals("text/plain", started.type)
        val copy = File(context.getExternalFilesDir(null), "notes.txt")
        assertEquals("lake", copy.readText())
        view.dismiss()
        TestStore.waitUntil { activity.supportFragmentManager.findFragmentByTag("mailview") == null }
        // Dismissing the view deletes the copied attachment.
        assertFalse(copy.exists())

        view = open("Report")
        // attachlink formatted with 2 is the text for two attachments. Tapping it opens the list
        // dialog tagged dialog, where row 1 must be a PDF.
        assertEquals(context.getString(R.string.attachlink, 2), view.text(R.id.attachLink))
        tapLink(view)
        val list = dialog("dialog").listView
        assertEquals(2, list.adapter.count)
        list.performItemClick(null, 1, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        started = shadowOf(activity).nextStartedActivity
        assertEquals("application/pdf", started.type)
    }

    @Test
    fun replyWarnsFirstThenHandsTheQuoteToAMailApp() {
        val view = open("Welcome")
        // With the warning on, reply first shows the warning dialog. Ticking noshow before OK
        // turns the setting off.
        menu(view, R.id.reply)
        val warning = dialog("dialog")
        warning.findViewById<View>(R.id.noshow)!!.performClick()
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(Configs(context).shouldDisplayEmailWarning())
        // The reply is a SEND_MULTIPLE inside EXTRA_INTENT. It goes to the sender's reply address,
        // which differs from the From address quoted in the text.
        var reply = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, reply.action)
        assertArrayEquals(arrayOf("anna.berg@home.example"), reply.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("RE: Welcome", reply.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = reply.getStringExtra(Intent.EXTRA_TEXT)!!
        // The quote gives the header in mailto and name <address> forms and ends with the plain
        // body.
        assertTrue(text, text.contains("From: Anna Berg [mailto:anna@example.com]\nTo: Me Reader <me@example.com>; Bob Stone <bob@example.com>\nCc: Carl Dahl <carl@example.com>\n"))
        assertTrue(text, text.endsWith("Subject: Welcome\n\nWelcome all"))

        // The warning is off now: reply all goes straight on, with To and Cc.
        menu(view, R.id.replyall)
        reply = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Reply all adds each To address after the reply address and puts Cc in EXTRA_CC. Bcc
        // appears in neither.
        assertArrayEquals(arrayOf("anna.berg@home.example", "me@example.com", "bob@example.com"),
            reply.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("carl@example.com"), reply.getStringArrayExtra(Intent.EXTRA_CC))
    }

    @Test
    fun forwardCarriesTheAttachmentsAsStreams() {
        val view = open("Report")
        menu(view, R.id.forward)
        // Forward prefixes FW: and attaches both of Report's files as stream URIs.
        val forward = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("FW: Report", forward.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(2, forward.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun exportWritesThePlainTextIntoTheNewDocument() {
        val view = open("Welcome")
        menu(view, R.id.ExportTxt)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The create-document request is answered with a cache file, and only the plain body must
        // be written to it.
        val file = File(context.cacheDir, "Mail.txt")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("Welcome all", file.readText())
    }
}
