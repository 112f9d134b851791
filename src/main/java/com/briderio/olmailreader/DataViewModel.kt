/*
 * Backs a mail-reader screen with one DataAccess instance: it loads a folder's mail into
 * folderCursor off the main thread, and moves a user-picked document tree holding MailData.db into
 * the directory of the current database. It also unpacks attachments from a per-folder archive
 * named Attachments.<folderID>.zip. openAttachment extracts one attachment and launches a viewer,
 * while extractAllAttachments extracts every attachment of a mail and returns shareable URIs. Both
 * extraction paths and moveFolder name output files through fileInside, which rejects any name
 * that resolves outside the target directory.
 */
package com.briderio.olmailreader

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.SimpleCursorAdapter
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.briderio.utility.AndroidFileUtility
import com.briderio.utility.CreateDirectoryFailedException

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DataViewModel(application: Application) : AndroidViewModel(application) {

    val db = DataAccess()

    val folderCursor = MutableLiveData<Cursor>()
    /**
     * Set to 0 in init; migrateData sets it to 1 on success and to 3 on any of its caught
     * failures.
     */
    val migrateState = MutableLiveData<Int>()


    init{


        migrateState.value = 0
    }

    //do something that must be done on each row of the Root Folders
    fun processRootFolders(doWork: (Cursor) -> Unit){

        // use closes the cursor after the loop, so doWork must not keep the cursor; on an empty
        // result moveToFirst is false and doWork never runs.
        db.rootFolders.use { rs ->
            if (rs.moveToFirst()) {
                do {
                    doWork(rs)
                } while (rs.moveToNext())
            }
        }
    }

    fun loadMailFolder(args: Bundle){
        viewModelScope.launch {
            // The query runs on the IO dispatcher, but the LiveData value is set back in
            // viewModelScope, whose dispatcher is the main thread, as setValue requires.
            val rs = withContext(Dispatchers.IO) {
                // A missing "FolderID" key reads as 0L, and a missing "Query" key passes null
                // through to getFolderMails.
                val folderID = args.getLong("FolderID")
                val queryStr = args.getString("Query")
                try {
                    val tempRs = db.getFolderMails(folderID, queryStr)
                    tempRs.count //just to see and keep query from being optimized to lazy eval
                    tempRs
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    null
                }
            }
            // On an SQLiteException rs is null, so observers keep the previous cursor and see no
            // change.
            rs?.let{
                folderCursor.value = it
            }
        }

    }

    /**
     * migrateState becomes 1 on success, and 3 when the folder lacks MailData.db or a file or IO
     * error stops the move; each error also shows a toast.
     */
    fun migrateData(context: Context, folderUri: Uri){

        viewModelScope.launch {
            try{
                withContext(Dispatchers.IO) {
                    // The target is the directory that contains the latest database file, so the
                    // moved files land beside it.
                    val currentDBfolder = db.getLatestDbPath(context).parentFile!!
                    moveFolder(context, folderUri, currentDBfolder)
                }
                // This is reached only if the IO block finished, because exceptions thrown inside
                // withContext surface here, which keeps the toasts on the main thread.
                migrateState.value = 1
            } catch(fNFex: FileNotFoundException) {
                Toast.makeText(context, fNFex.message, Toast.LENGTH_SHORT).show()
                migrateState.value = 3
            } catch(ioex: IOException){
                Toast.makeText(context, ioex.message, Toast.LENGTH_SHORT).show()
                migrateState.value = 3
            } catch (badfoldex: InvalidFolderException) {
                Toast.makeText(context, R.string.badfolder, Toast.LENGTH_SHORT).show()
                migrateState.value = 3
            }
        }
    }

    fun createAttachmentAdapter(context: Context, mailID: Long): SimpleCursorAdapter {

        // Binds the cursor's Path and DisplayName columns to the icon and name views; flag 0
        // registers no content observer for auto-requery.
        val sca = SimpleCursorAdapter(
            context, R.layout.attachrow,
            db.getMailAttachments(mailID),
            arrayOf<String>("Path", "DisplayName"),
            intArrayOf(R.id.ImageView01, R.id.AttachName), 0);
        sca.viewBinder = AttachViewBinder(
            context
        )

        return sca
    }

    fun openAttachment(context: Context, c: Cursor, parentFolderID: Long, attachPath: String): File? {

        var attach = Attachment()
        // Expects column 0 as the id, 1 as the display name, 2 as the file name and 3 as the path
        // inside the archive; null columns leave the Attachment defaults.
        attach.attachID = c.getLong(0)

        if (!c.isNull(1)) {
            attach.displayName = c.getString(1)
        }
        if (!c.isNull(2)) {
            attach.filename = c.getString(2)
        }
        if (!c.isNull(3)) {
            attach.path = c.getString(3)
        }
        return openAttachment(context, attach, parentFolderID, attachPath)
    }

    fun openAttachment(context: Context, attach: Attachment, parentFolderID: Long, attachPath: String): File? {
        var zipPath = File(attachPath)
        // Falls back to internal storage when external storage is unavailable.
        var extractFile = context.getExternalFilesDir(null) ?: context.getFilesDir()
        var zipFile: ZipFile? = null

        // A folder id of 0 returns null without opening an archive or showing a toast.
        if (parentFolderID == 0L) {
            return null
        } else {
            try {
                // For example, parentFolderID 12 opens <attachPath>/Attachments.12.zip.
                zipFile = ZipFile(File(zipPath, String.format("Attachments.%d.zip", parentFolderID)))
                val zipEntry = zipFile.getEntry(attach.path)

                // If the extraction directory can't be created, an attachnotfound toast appears
                // and the method falls through to return null.
                if (extractFile.exists() || extractFile.mkdir()) {
                    // fileInside throws an IOException for names that escape extractFile, and the
                    // catch below reports that as a toast.
                    var f = fileInside(extractFile, attach.filename!!)
                    AndroidFileUtility.copyFile(zipFile.getInputStream(zipEntry), FileOutputStream(f))

                    val newIntent = Intent(Intent.ACTION_VIEW)

                    val url = Uri.fromFile(f)
                    // The lowercased full path is used only for the MIME type lookup.
                    val extSection = f.absolutePath
                        .lowercase(Locale.getDefault())

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        newIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                        val contentUri =
                            FileProvider.getUriForFile(
                                context
                                ,"com.briderio.olmailreader.fileProvider",
                                f
                            )


                        newIntent.setDataAndType(contentUri, AndroidFileUtility.getMimeType(extSection))
                    } else {

                        newIntent.setDataAndType(url, AndroidFileUtility.getMimeType(extSection))
                    }

                    // Throws ActivityNotFoundException when no app handles the MIME type, which is
                    // caught below; the file is returned only after a viewer was started.
                    context.startActivity(newIntent)
                    return f
                } else
                    Toast.makeText(context, context.getString(R.string.attachnotfound), Toast.LENGTH_SHORT).show()

            } catch (anfex: ActivityNotFoundException) {
                Toast.makeText(context, anfex.message, Toast.LENGTH_SHORT).show()
            } catch (ioex: IOException) {
                Toast.makeText(context, ioex.message, Toast.LENGTH_SHORT).show()
            } finally {
                // The finally block also runs on the early return of f, so the archive is closed
                // on every path.
                try {
                    zipFile?.close()
                } catch (ioex: IOException) {
                    Toast.makeText(context, ioex.message, Toast.LENGTH_SHORT).show();
                }
            }
        }

        return null;
    }

    @Throws(IOException::class, CreateDirectoryFailedException::class)
    fun extractAllAttachments(context: Context, mailID: Long, parentFolderID: Long, attachPath: String): ArrayList<Uri>? {
        // This stays null when the mail has no attachments; otherwise URIs are added in cursor
        // order.
        var uriList: ArrayList<Uri>? = null
        var zipPath = File(attachPath)
        val extractFile = context.getExternalFilesDir(null)
        var zipFile: ZipFile? = null

        try {
            // The archive is opened only when the cursor has at least one row, and use closes the
            // cursor on every exit.
            db.getMailAttachments(mailID).use{ rs ->
                if (rs.moveToFirst()) {
                    uriList = ArrayList<Uri>()

                    zipFile = ZipFile(File(zipPath, String.format("Attachments.%d.zip", parentFolderID)))

                    if (extractFile!!.exists() || extractFile.mkdir()) {
                        do {
                            // columns: 2 = file name, 3 = path inside the zip
                            val zipEntry = zipFile!!.getEntry(rs.getString(3));
                            val tempAttach = rs.getString(2)
                            // Two rows with the same file name write the same file, so the later
                            // one overwrites it and the list holds its URI twice.
                            var f = fileInside(extractFile, tempAttach)

                            AndroidFileUtility.copyFile(zipFile!!.getInputStream(zipEntry), FileOutputStream(f))

                            val url = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
                                context,
                                "com.briderio.olmailreader.fileProvider",
                                f
                            ) else Uri.fromFile(f)
                            uriList!!.add((url))

                        } while (rs.moveToNext())
                    } else {
                        // The finally block still closes the archive before this exception reaches
                        // the caller.
                        throw CreateDirectoryFailedException(extractFile.absolutePath)
                    }
                }
            }
        } finally {
            // An IOException from close propagates to the caller, since this method declares it.
            zipFile?.close()
        }

        return uriList
    }



    @Throws(InvalidFolderException::class, IOException::class)
    fun moveFolder(context: Context, folderUri: Uri, destDir: File) {

        if (!destDir.exists()) {
            destDir.mkdirs()
        }

        val movingFolder = DocumentFile.fromTreeUri(context, folderUri)

        // The tree counts as a mail folder only when its top-level listing contains MailData.db; a
        // null tree also throws InvalidFolderException.
        if (movingFolder?.listFiles()?.any { it.name == "MailData.db" } == true) {
            movingFolder.listFiles()?.forEach { df ->

                var tempFile = fileInside(destDir, df.name!!)//create the destPath
                tempFile.createNewFile()
                AndroidFileUtility.copyFile(
                    context.contentResolver.openInputStream(df.uri)!!
                    , FileOutputStream(tempFile)
                )
                // Each source file is deleted only after its copy finishes, so a failure midway
                // leaves earlier files moved and later ones still in the source tree.
                df.delete()

            }
        } else {
            throw InvalidFolderException()
        }

        movingFolder?.delete()
    }

    @Throws(IOException::class)
    private fun fileInside(baseDir: File, name: String): File {
        val f = File(baseDir, name)
        // Canonical paths resolve ".." and symlinks: with base /data/x, the name "../y" gives
        // /data/y and is rejected.
        val basePath = baseDir.canonicalPath
        // The trailing separator keeps a sibling such as /data/xy from passing as inside /data/x.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        if (!f.canonicalPath.startsWith(prefix)) {
            throw IOException("Invalid file name: $name")
        }
        return f
    }

}
