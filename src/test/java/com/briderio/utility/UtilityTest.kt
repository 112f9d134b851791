/*
 * Robolectric tests for the shared utility code: dialog fragments and how their answers come back,
 * a cursor-backed RecyclerView adapter with selections, text file round trips, date helpers,
 * storage options and a small stack. Each dialog is shown through its class's showDialog, then
 * found by tag once the main looper has idled. Buttons are clicked and the looper idled again so
 * answers arrive before asserts. HostActivity implements the listener interfaces and collects
 * answers as strings, while a plain AppCompatActivity gets fragment results instead.
 */
package com.briderio.utility

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.briderio.olmailreader.Configs
import com.briderio.olmailreader.R
import java.io.File
import java.util.Calendar
import java.util.TimeZone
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
import org.robolectric.shadows.ShadowToast

/** A caller of the dialogs that takes their answers itself. */
class HostActivity : AppCompatActivity(), DialogButtonListener, FilenameDialog.FilenameDialogListener {
    /**
     * Each callback adds one line, the button kind with the dialog ID or the chosen file path, so
     * a test compares the whole list in order.
     */
    val answers = mutableListOf<String>()
    override fun onPositiveClicked(dialogID: Int, args: Bundle?) { answers += "positive $dialogID" }
    override fun onNegativeClicked(dialogID: Int, args: Bundle?) { answers += "negative $dialogID" }
    override fun onNeutralClicked(dialogID: Int, args: Bundle?) { answers += "neutral $dialogID" }
    override fun onFilenameOK(file: File, params: Bundle) { answers += file.path }
}

@RunWith(RobolectricTestRunner::class)
class UtilityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /**
     * DialogFragment.show commits its transaction asynchronously, so findFragmentByTag would
     * return null without the idle first.
     */
    private fun AppCompatActivity.dialog(tag: String): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /**
     * Idling after the click delivers callbacks and fragment results posted to the looper before
     * the test asserts.
     */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * One bundle serves both delivery routes; 7 is the dialog ID echoed back to the host, and
     * HASNEUTRAL decides whether "Later" shows.
     */
    private fun question(neutral: Boolean) = Bundle().apply {
        putString(QuestionDialog.MSG, "Delete it?")
        putString(QuestionDialog.POSBTN, "Yes")
        putString(QuestionDialog.NEGBTN, "No")
        putString(QuestionDialog.NEUBTN, "Later")
        putInt(QuestionDialog.DIALOGID, 7)
        putBoolean(QuestionDialog.HASNEUTRAL, neutral)
    }

    @Test
    fun questionAnswersGoToTheHostOrComeBackAsAResult() {
        val host = start(HostActivity::class.java)
        QuestionDialog.showDialog(host.supportFragmentManager, question(false))
        var dialog = host.dialog("dialog")
        // Without HASNEUTRAL the neutral button still exists but is hidden as GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        // HostActivity implements DialogButtonListener, so the click reaches onPositiveClicked
        // with ID 7.
        assertEquals(listOf("positive 7"), host.answers)

        val plain = start(AppCompatActivity::class.java)
        val codes = mutableListOf<Int>()
        // The plain activity has no listener interface, so each answer comes back as a result
        // under RESULTKEY holding the message and a button code.
        plain.supportFragmentManager.setFragmentResultListener(QuestionDialog.RESULTKEY, plain) { _, result ->
            assertEquals("Delete it?", result.getString(QuestionDialog.MSG))
            codes += result.getInt(QuestionDialog.BTNKEY)
        }
        for (button in listOf(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            QuestionDialog.showDialog(plain.supportFragmentManager, question(true))
            dialog = plain.dialog("dialog")
            assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
            click(dialog, button)
        }
        // The codes are RESULT_FIRST_USER (1) for neutral, RESULT_CANCELED (0) for negative and
        // BUTTON_POSITIVE (-1) for positive, in click order.
        assertEquals(listOf(Activity.RESULT_FIRST_USER, Activity.RESULT_CANCELED, DialogInterface.BUTTON_POSITIVE), codes)
    }

    @Test
    fun filenameDialogAddsTheExtensionAndRefusesAnEmptyName() {
        val host = start(HostActivity::class.java)
        // An empty DefaultName leaves the name box blank, so the first OK is refused.
        val args = Bundle().apply { putString("Ext", ".txt"); putString("DefaultName", ""); putInt("RequestCode", 5) }
        FilenameDialog.showDialog(host.supportFragmentManager, args)
        click(host.dialog("dialog"), DialogInterface.BUTTON_POSITIVE)
        assertEquals(context.getString(R.string.nonemptystr), ShadowToast.getTextOfLatestToast())
        assertTrue(host.answers.isEmpty())

        FilenameDialog.showDialog(host.supportFragmentManager, args)
        val dialog = host.dialog("dialog")
        dialog.findViewById<EditText>(R.id.NameBox)!!.setText("notes")
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        // The dialog appends Ext, turning "notes" into notes.txt under the external storage
        // directory, and hands that path to onFilenameOK.
        assertEquals(listOf(File(Environment.getExternalStorageDirectory(), "notes.txt").path), host.answers)

        // showSaveDialog starts a create-document request instead of a dialog, with DefaultName as
        // its title and RequestCode as the request code.
        FilenameDialog.showSaveDialog(host, Bundle().apply { putString("DefaultName", "mail.txt"); putInt("RequestCode", 5) })
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("mail.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(5, request.requestCode)
    }

    @Test
    fun messageAndOptionalMessageDialogs() {
        val host = start(HostActivity::class.java)
        MessageDialog.showDialog(host.supportFragmentManager, "Saved.")
        assertEquals("Saved.", host.dialog("message").findViewById<TextView>(android.R.id.message)!!.text.toString())

        var results = 0
        // The listener's key is the one passed last to OptionalMsgDialog.showDialog.
        host.supportFragmentManager.setFragmentResultListener("Ask", host) { _, _ -> results++ }
        OptionalMsgDialog.showDialog(host.supportFragmentManager, "Reply", "Check it", "Ask")
        val dialog = host.dialog("dialog")
        assertEquals("Check it", dialog.findViewById<TextView>(R.id.warning)!!.text.toString())
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, results)
        // Pressing OK without touching the dialog's option leaves the email warning setting on.
        assertTrue(Configs(context).shouldDisplayEmailWarning())
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Records the Name column of each bound row, so the test sees which cursor row a position
     * reaches.
     */
    private class Adapter(cursor: Cursor?) : CursorRecyclerViewAdapter<Holder>(cursor) {
        val bound = mutableListOf<String>()
        override fun onBindViewHolder(viewHolder: Holder, cursor: Cursor?, position: Int) { bound += cursor!!.getString(1) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(View(parent.context))
    }

    /**
     * The adapter reads item IDs from "_id"; rows(4, 8, 15) gives position 1 the ID 8.
     */
    private fun rows(vararg ids: Long) = MatrixCursor(arrayOf("_id", "Name")).apply { ids.forEach { addRow(arrayOf(it, "n$it")) } }

    @Test
    fun cursorAdapterCountsIdsAndSelections() {
        val adapter = Adapter(null)
        assertEquals(0, adapter.itemCount)
        val first = rows(4, 8, 15)
        // swapCursor returns the cursor it replaced, which is null the first time.
        assertNull(adapter.swapCursor(first))
        assertEquals(3, adapter.itemCount)
        assertEquals(8L, adapter.getItemId(1))
        // Binding position 2 moves the cursor to its third row, so "n15" is recorded.
        adapter.onBindViewHolder(Holder(View(context)), 2)
        assertEquals(listOf("n15"), adapter.bound)
        adapter.toggleSelection(2)
        adapter.toggleSelection(0)
        adapter.toggleSelection(1)
        // Toggling 1 twice cancels out; the list comes back ascending as [0, 2], although 2 was
        // toggled first.
        adapter.toggleSelection(1)
        assertEquals(listOf(0, 2), adapter.getSelectedItems())
        assertFalse(adapter.isSelected(1))
        adapter.setSingleSelection(1)
        assertTrue(adapter.isSingleSelected(1))

        // The swap returns the previous cursor, and the count and IDs now come from the new one.
        assertEquals(first, adapter.swapCursor(rows(16, 23)))
        assertEquals(2, adapter.itemCount)
        assertEquals(23L, adapter.getItemId(1))
        adapter.selectAll()
        assertEquals(listOf(0, 1, 2), adapter.getSelectedItems())
        adapter.clearSelections()
        assertEquals(0, adapter.selectedItemCount)
    }

    @Test
    fun textFileRoundTripsLinesAndText() {
        val file = File(context.cacheDir, "lines.txt")
        TextFile.writeToFile(mutableListOf("first", "", "third"), context, Uri.fromFile(file))
        assertEquals(listOf("first", "", "third"), TextFile.readFromFile(context, Uri.fromFile(file)))
        // After the round trip, the CRLF becomes "\n" and the text ends with a newline.
        TextFile.writeToFile("a\r\nb", context, Uri.fromFile(file))
        assertEquals("a\nb\n", TextFile.readFromFile(file.inputStream()))
    }

    @Test
    fun dateArithmeticAndFormats() {
        // 15 Feb 2024 is a Thursday. endOfWeek lands on Saturday the 17th, and endOfMonth on the
        // 29th, since 2024 is a leap year.
        val thursday = DateTime().apply { set(2024, Calendar.FEBRUARY, 15, 10, 30, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals("2024/02/17 23:59:59", thursday.endOfWeek.toString())
        assertEquals("2024/02/29 23:59:59", thursday.endOfMonth.toString())
        val jan31 = DateTime().apply { set(2023, Calendar.JANUARY, 31, 8, 0, 0) }
        // On the last day of a month, endOfMonth keeps the date and only moves the time to
        // 23:59:59.
        assertEquals("2023/01/31 23:59:59", jan31.endOfMonth.toString())
        // fromUinxTime takes seconds, so 86,400 is one day after the epoch; fromTimeMs uses UTC,
        // as the next line checks.
        assertEquals("1970/01/02 00:00:00", DateTime.fromUinxTime(86_400).toString())
        assertEquals(TimeZone.getTimeZone("UTC"), DateTime.fromTimeMs(0).timeZone)

        val now = DateTime.now()
        // A time from today is shown as the time alone, and one from 40 days back as a short date.
        assertEquals(DateUtility.formatTime(context, now.time), now.getEmailStyleString(context))
        val old = DateTime.today().apply { addDays(-40) }
        assertEquals(DateUtility.formatShortDate(context, old.time), old.getEmailStyleString(context))

        val full = DateUtility.formatFullDate(context, thursday.time)
        // The expected strings assume an English locale; the full date and time puts two spaces
        // before the time.
        assertEquals("Thursday, Feb 15 2024", full)
        assertEquals("Thu, Feb 15 2024  10:30 AM", DateUtility.formatFullDateTime(context, thursday.time))
    }

    @Test
    fun storageOptionsAndStack() {
        // Under Robolectric only external storage is found, giving one option labelled Internal
        // Storage.
        StorageOptions.determineStorageOptions()
        assertEquals(1, StorageOptions.count)
        assertEquals(Environment.getExternalStorageDirectory().path, StorageOptions.paths[0])
        assertEquals("Internal Storage", StorageOptions.labels[0])

        val stack = Stack<Int>()
        // pop on an empty stack returns null instead of throwing.
        assertNull(stack.pop())
        // Items are pushed in list order, so 3 is on top and two pops leave only 1.
        stack.push(listOf(1, 2, 3))
        assertEquals(3, stack.peek())
        assertEquals(listOf(3, 2), listOf(stack.pop(), stack.pop()))
        assertEquals(1, stack.count())
        assertFalse(stack.isEmpty)
    }
}
