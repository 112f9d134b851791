/*
 * Robolectric tests of DataAccess queries on the TestStore rows, of FolderTreeArray expanding and
 * collapsing, of choosing the newest store, and of refusing attachment names that leave their
 * folder. openStore writes the store and opens it, so each test starts from the same data.
 */
package com.briderio.olmailreader

import android.os.Environment
import com.briderio.utility.CreateDirectoryFailedException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun openStore(): DataAccess {
        TestStore.create(context)
        return DataAccess().apply { openDatabase(context) }
    }

    @Test
    fun folderMailsFilterOnBodyNameEmailAndSubject() {
        val db = openStore()
        // Reads column 0 of each row. Folder 2 holds mails 12, 11 and 10 in that order, and the
        // filter matches body, sender name, sender address and subject, ignoring case.
        fun ids(query: String?) = db.getFolderMails(2, query).use { c -> (0 until c.count).map { c.moveToPosition(it); c.getLong(0) } }
        assertEquals(listOf(12L, 11L, 10L), ids(null))
        assertEquals(listOf(11L), ids("lake"))
        assertEquals(listOf(10L), ids("anna berg"))
        assertEquals(listOf(12L), ids("fia@work"))
        assertEquals(listOf(12L), ids("REPORT"))
        assertEquals(emptyList<Long>(), ids("Dinner"))
        db.getFolderMails(2, null).use { c ->
            c.moveToFirst()
            // The first row, mail 12, has an AttachCount of 2.
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow("AttachCount")))
        }
    }

    @Test
    fun folderLookupsFollowTheTree() {
        val db = openStore()
        assertEquals(2L, db.getFirstFolder(1))
        // These lookups return -1 when nothing is found.
        assertEquals(-1L, db.getFirstFolder(7))
        assertEquals(5L, db.findRootFolder("Work"))
        assertEquals(6L, db.findFolder(5, "Inbox"))
        assertEquals(-1L, db.findFolder(5, "Old"))
        assertFalse(db.isRootFolderExists(2))
        assertEquals(1, db.getFolder(2)!!.childrenCount)
        // Parents pop from the root down: 1, 2, 3 for folder 7. A root and an unknown id both give
        // an empty stack.
        val parents = db.findFolderParents(7)
        assertEquals(listOf(1L, 2L, 3L), listOf(parents.pop(), parents.pop(), parents.pop()))
        assertTrue(parents.isEmpty)
        assertTrue(db.findFolderParents(1).isEmpty)
        assertTrue(db.findFolderParents(99).isEmpty)
    }

    @Test
    fun folderTreeExpandsAndCollapsesBranches() {
        val db = openStore()
        val tree = FolderTreeArray()
        // Each entry prints as name plus level. Expanding inserts rows, so each index passed below
        // is taken after the change before it.
        fun names() = (0 until tree.size()).map { tree[it].name + tree[it].level }
        tree.generate(db, 1)
        assertEquals(listOf("Inbox1", "Old1"), names())
        tree.expandItem(db, 0, tree[0])
        tree.expandItem(db, 1, tree[1])
        // Once Inbox opens to Family and Family opens to Cousins, Old is at index 3.
        tree.expandItem(db, 3, tree[3])
        assertEquals(listOf("Inbox1", "Family2", "Cousins3", "Old1", "Trash2"), names())
        tree.collapseItem(3, tree[3])
        assertEquals(listOf("Inbox1", "Family2", "Cousins3", "Old1"), names())
        // Collapsing Inbox removes its whole open branch, Cousins included.
        tree.collapseItem(0, tree[0])
        assertEquals(listOf("Inbox1", "Old1"), names())
        assertEquals(1, tree.indexOfFirst(4))
    }

    @Test
    fun latestDbPathPicksTheNewestStore() {
        val app = TestStore.create(context)
        val volume = TestStore.create(context, dir = File(Environment.getExternalStorageDirectory(), "OlMailReader"))
        // The later modification time wins, in whichever location it is. With neither file left,
        // the call throws CreateDirectoryFailedException.
        app.setLastModified(2_000_000_000_000)
        volume.setLastModified(1_000_000_000_000)
        assertEquals(app, DataAccess().getLatestDbPath8(context))
        volume.setLastModified(3_000_000_000_000)
        assertEquals(volume, DataAccess().getLatestDbPath8(context))
        volume.delete()
        app.delete()
        try {
            DataAccess().getLatestDbPath8(context)
            throw AssertionError("no store, no path")
        } catch (_: CreateDirectoryFailedException) {
        }
    }

    @Test
    fun attachmentNamesMayNotLeaveTheFolder() {
        val db = openStore()
        val model = DataViewModel(context)
        // A name with ../ must be refused with a toast, return null and write nothing beside the
        // files folder.
        val attach = db.getAttachment(1).apply { filename = "../escaped.txt" }
        assertNull(model.openAttachment(context, attach, 2, TestStore.dir(context).path))
        assertEquals("Invalid file name: ../escaped.txt", ShadowToast.getTextOfLatestToast())
        assertFalse(File(context.getExternalFilesDir(null)!!.parentFile, "escaped.txt").exists())
    }
}
