/*
 * Writes a SQLite mail store and its attachment archive into the app's external files folder, so
 * start-up tests read real data. Each create call starts from scratch. It deletes the old database
 * and runs schema.sql one statement at a time. Then it inserts fixed rows, the integrity row last,
 * and writes a zip whose entry names match the paths in the Attachments rows. waitUntil goes with
 * the asynchronous loading: it alternates idling the main looper with short sleeps until a
 * condition holds.
 */
package com.briderio.olmailreader

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf

/**
 * Builds a mail store from src/main/resources/schema.sql where the app looks for it:
 * roots Personal (1) and Work (5). Personal holds Inbox (2) > Family (3) > Cousins (7), and
 * Old (4) > Trash (8); Work holds Inbox (6). Inbox 2 has mails 10 (Cc, Bcc, Reply-To, high),
 * 11 (one attachment, a To without address) and 12 (two attachments, low), newest first 12, 11,
 * 10.
 */
object TestStore {
    /**
     * This folder is create's default target.
     */
    fun dir(context: Context) = File(context.getExternalFilesDir(null), "OlMailReader")

    /**
     * A null checkValue keeps the integrity value the app accepts; version defaults to 120, while
     * tests show 119 being refused.
     */
    fun create(context: Context, dir: File = dir(context), checkValue: Long? = null, version: Int = 120): File {
        dir.mkdirs()
        // FileProvider keeps its roots in a static cache, which would point into an earlier test's folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val file = File(dir, "MailData.db")
        // Deleting first keeps rows from an earlier call out of the new store, since
        // openOrCreateDatabase would reopen an existing file.
        file.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        val schema = javaClass.classLoader!!.getResource("schema.sql")!!.readText()
        // execSQL runs one statement per call, so the script is split on ';' once lines starting
        // with "--" are gone. Blank pieces, such as the one after the last ';', are dropped, which
        // means ';' may appear only at statement ends.
        schema.lines().filterNot { it.startsWith("--") }.joinToString("\n").split(';')
            .filter { it.isNotBlank() }.forEach { db.execSQL(it) }
        // Binds every value as a '?' argument, one per value, so four values give VALUES (?, ?, ?,
        // ?). Values must follow the table's column order in schema.sql.
        fun row(table: String, vararg values: Any?) =
            db.execSQL("INSERT INTO $table VALUES (${values.joinToString { "?" }})", values)
        // Folder values here are ID, parent ID (null for a root), root ID and name. Cousins (7)
        // comes after its parent Family (3), so rows need not be in ID order.
        row("Folders", 1, null, 1, "Personal")
        row("Folders", 2, 1, 1, "Inbox")
        row("Folders", 3, 2, 1, "Family")
        row("Folders", 4, 1, 1, "Old")
        row("Folders", 5, null, 5, "Work")
        row("Folders", 6, 5, 5, "Inbox")
        row("Folders", 7, 3, 1, "Cousins")
        row("Folders", 8, 4, 1, "Trash")
        // Dates make Inbox 2 sort 12, 11, 10 newest first; the last value is 2 on the high mail
        // 10, 0 on the low mail 12 and 1 elsewhere.
        row("Mails", 10, 2, "Anna Berg", "anna@example.com", "Welcome", "2026-11-02 09:15:00",
            "<p>Welcome <b>all</b></p>", "Welcome all", 2)
        row("Mails", 11, 2, "Carl Dahl", "carl@example.com", "Trip notes", "2026-11-10 18:40:00",
            "<p>Notes</p>", "Notes from the lake", 1)
        row("Mails", 12, 2, "Fia Gren", "fia@work.example", "Report", "2026-11-13 16:05:00",
            "<p>Report</p>", "Figures attached", 0)
        row("Mails", 13, 3, "Mum", "mum@example.com", "Dinner", "2026-11-14 12:00:00", "<p>Six</p>", "Six", 1)
        row("Mails", 14, 6, "Erik Falk", "erik@work.example", "Meeting", "2026-11-12 07:30:00", "<p>Ten</p>", "Ten", 1)
        // Mail 10's last values 1, 2 and 3 go with its To, Cc and Bcc recipients.
        row("Recipients", 10, "Me Reader", "me@example.com", 1)
        row("Recipients", 10, "Bob Stone", "bob@example.com", 1)
        row("Recipients", 10, "Carl Dahl", "carl@example.com", 2)
        row("Recipients", 10, "Dora Eng", "dora@example.com", 3)
        row("Recipients", 11, "Me Reader", "me@example.com", 1)
        // A null address gives mail 11 its To without an address.
        row("Recipients", 11, "Lake Club", null, 1)
        row("ReplyRecipients", 10, "anna.berg@home.example")
        row("ReplyRecipients", 11, "carl@example.com")
        // The last value is the entry path inside the attachment zip written below.
        row("Attachments", 1, 11, "notes.txt", "notes.txt", "11/notes.txt")
        row("Attachments", 2, 12, "figures.csv", "figures.csv", "12/figures.csv")
        row("Attachments", 3, 12, "summary.pdf", "summary.pdf", "12/summary.pdf")
        // A test's checkValue, such as 99, replaces the computed default, so the store fails the
        // app's check.
        row("IntCheck", checkValue ?: (5 * 5 - 13), version)
        db.close()
        // Entry names repeat the Attachments paths, with short text as their content.
        ZipOutputStream(FileOutputStream(File(dir, "Attachments.2.zip"))).use { zip ->
            for ((name, text) in listOf("11/notes.txt" to "lake", "12/figures.csv" to "q3,120", "12/summary.pdf" to "%PDF")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return file
    }

    /** Runs the main looper until the condition holds, letting the IO dispatcher's work arrive. */
    fun waitUntil(condition: () -> Boolean) {
        // 300 rounds with a 10 ms sleep each allow roughly three seconds before the test fails.
        for (i in 0 until 300) {
            // idle() runs every task queued on the main looper, so results posted back from
            // background work get handled; the sleep then gives those threads time.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }
}
