/*
 * Gives read-only access to a SQLite mail store. It finds the newest copy of the database file,
 * opens it, and answers folder, mail, attachment and recipient lookups through one shared handle.
 * openDatabase must run before any query; it caches both dbPath and the handle. Methods that
 * return a Cursor hand it to the caller, who must close it; the other methods close their cursors
 * and statements in finally blocks. When nothing matches, most lookups give null, -1, 0 or an
 * empty list, but the Cursor getters use db!! and throw if the database is not open.
 */
package com.briderio.olmailreader

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteStatement
import android.os.Build

import com.briderio.utility.CreateDirectoryFailedException
import com.briderio.utility.Stack
import com.briderio.utility.StorageUtils

import java.io.File

class DataAccess {
    /**
     * Subdirectory name looked up under the app's external files directory and under each storage
     * volume; MailData.db is expected inside it.
     */
    val STDDIR: String = "OlMailReader"
    private val mDbFilename: String = "MailData.db"
    val mCurrentVersion: Int = 120
    private var db: SQLiteDatabase? = null
    /**
     * Holds SQLite's user_version header read at open time. It is separate from the Version column
     * that dbVersion reads from IntCheck.
     */
    private var version = 0
    /**
     * Resolved once and kept after close, so a later openDatabase reopens the same file without
     * searching again.
     */
    var dbPath: String? = null
        private set

    /**
     * Below Android 10 (Q), copies on every storage volume compete on modification time. From Q
     * on, only the app-specific external path is used. A second call while the database is open
     * changes nothing.
     */
    fun openDatabase(context: Context) {
        if (dbPath == null)
            dbPath = (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                getLatestDbPath8(context)
            else
                getLatestDbPath(context)).absolutePath

        if (db == null) {
            val tmp_db: SQLiteDatabase =
                SQLiteDatabase.openDatabase(dbPath!!, null, SQLiteDatabase.OPEN_READONLY)
            // Enables foreign key enforcement for this connection only; the setting is not saved
            // in the file, so it has to be issued on every open.
            tmp_db.execSQL("PRAGMA foreign_keys=ON;")
            version = tmp_db.version
            db = tmp_db
        }
    }

    /**
     * Clearing db makes every query after this return its empty result, except the db!! methods,
     * which throw until openDatabase runs again.
     */
    fun close() {
        if (db != null) {
            db!!.close()
            db = null
        }
    }

    /**
     * Use in the order beginTransaction, commit, endTransaction. endTransaction rolls back unless
     * commit ran in between. All three do nothing while no database is open.
     */
    fun beginTransaction() {
        if (db != null)
            db!!.beginTransaction()
    }

    fun commit() {
        if (db != null)
            // Only marks the transaction as successful; the commit itself happens in
            // endTransaction.
            db!!.setTransactionSuccessful()
    }

    fun endTransaction() {
        if (db != null)
            db!!.endTransaction()
    }

    /**
     * Throws IllegalStateException when external storage is unavailable. The returned File may not
     * exist; nothing here creates it.
     */
    fun getLatestDbPath(context: Context): File {
        val appData: File = context.getExternalFilesDir(null)
            ?: throw IllegalStateException("No storage available")
        val dirPath: File = File(appData, STDDIR)
        return File(dirPath, mDbFilename)
    }

    /**
     * The candidate list always starts with the app-specific path, whether or not that file
     * exists. A volume's copy is added only if it exists.
     */
    fun getLatestDbPath8(context: Context): File {
        val storageVolumes: List<StorageUtils.StorageInfo> = StorageUtils.storageList

        val dbFiles: MutableList<File> = ArrayList<File>()
        dbFiles.add(getLatestDbPath(context))

        for (storageVolume in storageVolumes) {
            val appData: File = File(storageVolume.path)
            val dirPath: File = File(appData, STDDIR)
            val dbFile: File = File(dirPath, mDbFilename)
            if (dbFile.exists())
                dbFiles.add(dbFile)
        }

        // pick the most recently modified database file
        var maxIndex: Int = -1
        // With one candidate, index 0 is used without comparing times. Otherwise the strict >
        // keeps the earlier file on a tie. A missing file reports lastModified 0, so it never
        // wins. Example: app path missing (0), volume A at 1000, volume B at 2000 gives maxIndex
        // 2.
        when (dbFiles.size) {
            0 -> throw CreateDirectoryFailedException("No storage available")
            1 -> maxIndex = 0
            else -> {
                var index = 0
                var max: Long = 0
                for (f in dbFiles) {
                    if (f.lastModified() > max) {
                        max = f.lastModified()
                        maxIndex = index
                    }
                    index++
                }
            }
        }

        val file: File = dbFiles.get(maxIndex)
        // Catches the single-candidate case where the app-specific file is absent. The path is
        // reported in the exception message.
        if (!file.exists())
            throw CreateDirectoryFailedException(file.getAbsolutePath())
        return file
    }

    /**
     * A folderID of -1 selects a root folder, meaning a row with NULL ParentID. With several
     * roots, which one comes back is not defined, since there is no ORDER BY. Returns null when no
     * row matches or the database is closed.
     */
    fun getFolder(folderID: Long): MailFolder? {
        var mf: MailFolder? = null

        var c: Cursor?
        if (folderID == -1L)
            c = db
                ?.rawQuery("SELECT FolderID, Name, RootID FROM Folders WHERE ParentID IS NULL", null)
        else {
            val args = arrayOf<String>(folderID.toString())
            c = db?.rawQuery("SELECT FolderID, Name, RootID FROM Folders WHERE FolderID = ?", args)
        }
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mf = MailFolder()
                    mf.folderID = c.getLong(0)
                    mf.name = c.getString(1)
                    mf.rootID = c.getLong(2)
                }
            } finally {
                c.close()
            }
        }

        // Child count comes from a second query, run only after the first cursor is closed and
        // only when a folder was found.
        if (mf != null) {
            val args: Array<String> = arrayOf<String>(mf.folderID.toString())
            c = db?.rawQuery("SELECT Count(*) FROM Folders WHERE ParentID = ?", args)
            if (c != null) {
                try {
                    if (c.moveToFirst())
                        mf.childrenCount = c.getInt(0)
                } finally {
                    c.close()
                }
            }
        }
        return mf
    }

    /**
     * The _id alias is the column name Android cursor adapters need. The caller must close the
     * cursor.
     */
    val rootFolders: Cursor
        get() = db!!.rawQuery(
            "SELECT FolderID AS _id, Name FROM Folders WHERE ParentID IS NULL ORDER BY Name",
            null
        )

    /**
     * Returns the child that sorts first by Name. When there is no child, SQLiteDoneException is
     * caught and -1 comes back; -1 is also returned when the database is closed.
     */
    fun getFirstFolder(parentID: Long): Long {
        val stmt: SQLiteStatement? = db?.compileStatement(
            "SELECT FolderID FROM Folders " +
                    "WHERE ParentID = ? ORDER BY Name LIMIT 1"
        )
        stmt?.bindLong(1, parentID)
        try {
            return stmt?.simpleQueryForLong() ?: -1
        } catch (exc: SQLiteDoneException) {
            return -1
        } finally {
            stmt?.close()
        }
    }

    /**
     * A parentID of -1 lists root folders. The list is ordered by Name, and each entry gets
     * folderID, name and rootID from the row.
     */
    fun loadFolderLevel(parentID: Long): ArrayList<MailFolder> {
        var c: Cursor?
        val list: ArrayList<MailFolder> = ArrayList<MailFolder>()
        if (parentID == -1L)
            c = db?.rawQuery(
                "SELECT FolderID, Name, RootID FROM Folders " +
                        "WHERE ParentID IS NULL ORDER BY Name", null
            )
        else {
            val args = arrayOf<String>(parentID.toString())
            c = db?.rawQuery(
                "SELECT FolderID, Name, RootID FROM Folders " +
                        "WHERE ParentID = ? ORDER BY Name", args
            )
        }
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        val mf: MailFolder = MailFolder()
                        mf.folderID = c.getLong(0)
                        mf.name = c.getString(1)
                        mf.rootID = c.getLong(2)
                        list.add(mf)
                    } while (c.moveToNext())
                }
            } finally {
                c.close()
            }
        }

        // Runs one COUNT query per folder after the listing cursor is closed. A level of n folders
        // therefore costs n + 1 queries.
        for (mf in list) {
            val args: Array<String> = arrayOf<String>(mf.folderID.toString())
            c = db?.rawQuery("SELECT Count(*) FROM Folders WHERE ParentID = ?", args)
            if (c != null) {
                try {
                    if (c.moveToFirst())
                        mf.childrenCount = c.getInt(0)
                } finally {
                    c.close()
                }
            }
        }

        return list
    }

    /**
     * A non-null query is wrapped as %query% and bound four times, so it matches substrings in
     * BodyText, Name, Email or Subject. For example, "inv" becomes "%inv%". Any % or _ typed by
     * the user also act as wildcards. Rows come newest first, and AttachCount is counted per mail.
     */
    fun getFolderMails(folderID: Long, query: String?): Cursor {
        if (query != null) {
            val like: String = "%$query%"
            val args: Array<String> = arrayOf<String>(
                folderID.toString(),
                like, like, like, like
            )
            return db!!.rawQuery(
                "SELECT MailID AS _id, Name, Email, Subject, SentDate, Body, BodyText, " +
                        "(SELECT Count(*) FROM Attachments WHERE MailID = Mails.MailID) AS AttachCount, " +
                        "Importance FROM Mails WHERE folderID = ? " +
                        "AND (BodyText LIKE ? OR Name LIKE ? OR Email LIKE ? OR Subject LIKE ?) " +
                        "ORDER BY SentDate DESC", args
            )
        } else {
            val args: Array<String> = arrayOf<String>(folderID.toString())
            return db!!.rawQuery(
                "SELECT MailID AS _id, Name, Email, Subject, SentDate, Body, BodyText, " +
                        "(SELECT Count(*) FROM Attachments WHERE MailID = Mails.MailID) AS AttachCount, " +
                        "Importance FROM Mails WHERE folderID = ? ORDER BY SentDate DESC", args
            )
        }
    }

    /**
     * Returns every attachment row of the mail under the _id alias. The caller must close the
     * cursor.
     */
    fun getMailAttachments(mailID: Long): Cursor {
        val args: Array<String> = arrayOf<String>(mailID.toString())
        return db!!.rawQuery(
            "SELECT AttachID AS _id, DisplayName, " +
                    "Filename, Path FROM Attachments WHERE MailID = ?", args
        )
    }

    /**
     * Reads only the first attachment row and returns null if the mail has none. A NULL column
     * leaves that Attachment field at its default.
     */
    fun getMailAttachment(mailID: Long): Attachment? {
        var a: Attachment? = null

        val args: Array<String> = arrayOf<String>(mailID.toString())
        val c: Cursor? = db?.rawQuery(
            "SELECT AttachID AS _id, DisplayName, " +
                    "Filename, Path FROM Attachments WHERE MailID = ?", args
        )
        if (c != null) try {
            if (c.moveToFirst()) {
                a = Attachment()
                a.attachID = c.getLong(0)
                if (!c.isNull(1)) a.displayName = c.getString(1)
                if (!c.isNull(2)) a.filename = c.getString(2)
                if (!c.isNull(3)) a.path = c.getString(3)
            }
        } finally {
            c.close()
        }

        return a
    }

    /**
     * Never returns null. If no row matches, the object keeps its defaults, including attachID. It
     * is also returned empty when the database is closed.
     */
    fun getAttachment(attachID: Long): Attachment {
        val a: Attachment = Attachment()

        val args: Array<String> = arrayOf<String>(attachID.toString())
        val c: Cursor? = db?.rawQuery(
            "SELECT DisplayName, " +
                    "Filename, Path FROM Attachments WHERE AttachID = ?", args
        )
        if (c != null) try {
            if (c.moveToFirst()) {
                a.attachID = attachID
                if (!c.isNull(0)) a.displayName = c.getString(0)
                if (!c.isNull(1)) a.filename = c.getString(1)
                if (!c.isNull(2)) a.path = c.getString(2)
            }
        } finally {
            c.close()
        }
        return a
    }

    /**
     * The Long count is narrowed to Int. A closed database gives 0.
     */
    fun getMailAttachmentCount(mailID: Long): Int {
        val stmt: SQLiteStatement? = db?.compileStatement(
            "SELECT Count(*) FROM Attachments " +
                    "WHERE MailID = ?"
        )
        stmt?.bindLong(1, mailID)
        return (stmt?.use { stmt -> stmt.simpleQueryForLong() } ?: 0L).toInt()
    }


    /**
     * Counts mails across all folders. It is 0 while the database is closed.
     */
    val mailCount: Long
        get() {
            val stmt: SQLiteStatement? = db?.compileStatement("SELECT Count(*) FROM Mails")
            return stmt?.use { stmt -> stmt.simpleQueryForLong() } ?: 0
        }

    /**
     * Reads the first IntCheck row. If that table has no rows, simpleQueryForLong throws
     * SQLiteDoneException, and it is not caught here.
     */
    val integrityCheckValue: Long
        get() {
            val stmt: SQLiteStatement? = db?.compileStatement("SELECT CheckValue FROM IntCheck LIMIT 1")
            return stmt?.use { stmt -> stmt.simpleQueryForLong() } ?: 0
        }

    val dbVersion: Int
        get() {
            // Reads the Version stored in IntCheck, not the SQLite user_version kept in the
            // version field.
            val stmt: SQLiteStatement? = db?.compileStatement("SELECT Version FROM IntCheck LIMIT 1")
            return (stmt?.use { stmt -> stmt.simpleQueryForLong() } ?: 0L).toInt()
        }

    /**
     * Builds the sender from the mail's own Name and Email columns, turning NULL into "". Returns
     * null when the mail is missing.
     */
    fun getEmailFrom(mailID: Long): Recipient? {
        var recipient: Recipient? = null
        val args: Array<String?> = arrayOfNulls<String>(1)
        args[0] = mailID.toString()
        val c: Cursor? = db?.rawQuery("SELECT Name, Email FROM Mails WHERE MailID = ?", args)
        if (c != null) try {
            if (c.moveToFirst()) {
                var name: String
                if (c.isNull(0)) name = "" else name = c.getString(0)

                var email: String
                if (c.isNull(1)) email = "" else email = c.getString(1)

                recipient = Recipient(name, email, Recipient.SENDER)
            }
        } finally {
            c.close()
        }
        return recipient
    }

    /**
     * Matches rows whose Type equals the given type. Each result carries that type. Returns an
     * empty list when nothing matches.
     */
    fun getEmailRecipients(mailID: Long, type: Int): ArrayList<Recipient> {
        val tos: ArrayList<Recipient> = ArrayList<Recipient>()

        val args: Array<String?> = arrayOfNulls<String>(2)
        args[0] = mailID.toString()
        args[1] = type.toString()
        val c: Cursor? =
            db?.rawQuery("SELECT Name, Email FROM Recipients WHERE mailID = ? AND Type = ?", args)
        if (c != null) try {
            if (c.moveToFirst()) {
                do {
                    // NULL columns become empty strings, as in getEmailFrom.
                    val name: String = if (c.isNull(0)) "" else c.getString(0)
                    val email: String = if (c.isNull(1)) "" else c.getString(1)
                    tos.add(Recipient(name, email, type))
                } while (c.moveToNext())
            }
        } finally {
            c.close()
        }
        return tos
    }

    /**
     * Reply addresses have no stored name, so each one gets an empty name and type TO.
     */
    fun getReplyRecipients(mailID: Long): ArrayList<Recipient> {
        val tos: ArrayList<Recipient> = ArrayList<Recipient>()

        val args: Array<String?> = arrayOfNulls<String>(1)
        args[0] = mailID.toString()
        val c: Cursor? = db?.rawQuery("SELECT Email FROM ReplyRecipients WHERE mailID = ?", args)
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        val email: String = c.getString(0)
                        tos.add(Recipient("", email, Recipient.TO))
                    } while (c.moveToNext())
                }
            } finally {
                c.close()
            }
        }
        return tos
    }

    /**
     * Returns a cursor with at most one row and no AttachCount column. The caller must move to it
     * and close it.
     */
    fun getEmail(mailID: Long): Cursor {
        val args: Array<String?> = arrayOfNulls<String>(1)
        args[0] = mailID.toString()
        return db!!.rawQuery(
            "SELECT MailID AS _id, Name, Email, Subject, SentDate, " +
                    "Body, BodyText " +
                    "FROM Mails " +
                    "WHERE MailID = ?", args
        )
    }

    // if more than one has the same name, an arbitrary id is returned
    fun findRootFolder(name: String): Long {
        // Returns -1 when no root folder has the name or the database is closed.
        val stmt: SQLiteStatement? =
            db?.compileStatement("SELECT FolderID FROM Folders WHERE ParentID IS NULL AND Name = ?")
        stmt?.bindString(1, name)
        try {
            return stmt?.simpleQueryForLong() ?: -1
        } catch (exc: SQLiteDoneException) {
            return -1
        } finally {
            stmt?.close()
        }
    }

    fun isRootFolderExists(rootID: Long): Boolean {
        // The selected value is ignored; only whether a row exists matters. A found row returns
        // true, and no row raises SQLiteDoneException, which gives false.
        val stmt: SQLiteStatement? = db?.compileStatement("SELECT 1 FROM Folders WHERE ParentID IS NULL AND FolderID = ?")
        stmt?.bindLong(1, rootID)
        try {
            stmt?.simpleQueryForLong()
            return true
        } catch (exc: SQLiteDoneException) {
            return false
        } finally {
            stmt?.close()
        }
    }


    /**
     * With several roots, which one is returned is not defined, since there is no ORDER BY.
     * Returns -1 when none exists.
     */
    fun getFirstRootFolder(): Long {
        val stmt: SQLiteStatement? =
            db?.compileStatement("SELECT FolderID FROM Folders WHERE ParentID IS NULL LIMIT 1")
        try {
            return stmt?.simpleQueryForLong() ?: -1
        } catch (exc: SQLiteDoneException) {
            return -1
        } finally {
            stmt?.close()
        }
    }

    // if more than one has the same name, an arbitrary id is returned
    fun findFolder(rootID: Long, name: String): Long {
        // Matches only folders whose ParentID equals rootID, so deeper descendants with that name
        // are not found.
        val stmt: SQLiteStatement? =
            db?.compileStatement("SELECT FolderID FROM Folders WHERE ParentID = ? AND Name = ?")
        stmt?.bindLong(1, rootID)
        stmt?.bindString(2, name)
        try {
            return stmt?.simpleQueryForLong() ?: -1
        } catch (exc: SQLiteDoneException) {
            return -1
        } finally {
            stmt?.close()
        }
    }

    // returns stack of parent folder ids
    // first peek of the stack will be root
    fun findFolderParents(folderID_: Long): Stack<Long> {
        // Each parent is pushed while walking upward until a row with NULL ParentID is reached, so
        // the root ends up on top. The starting folder itself is never pushed, and a root folder
        // gives an empty stack, as does a missing folder. For example, folder 7 under 3 under root 1
        // pushes 3 and then 1, so the first peek returns 1.
        var folderID: Long = folderID_
        var done: Boolean = false
        val s: Stack<Long> = Stack<Long>()
        do {
            val args: Array<String?> = arrayOfNulls<String>(1)
            args[0] = folderID.toString()
            // One query per level. The loop ends on a NULL ParentID, a missing row or a closed
            // database.
            val c: Cursor? = db?.rawQuery("SELECT ParentID FROM Folders WHERE FolderID = ?", args)
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        if (c.isNull(0))
                            done = true
                        else {
                            folderID = c.getLong(0)
                            s.push(folderID)
                        }
                    } else done = true
                } finally {
                    c.close()
                }
            } else done = true
        } while (!done)
        return s
    }
}
