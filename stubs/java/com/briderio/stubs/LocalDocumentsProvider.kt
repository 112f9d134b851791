package com.briderio.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the system's document provider, which the host device owns: serves the external
 * storage folder as document trees, each document ID being a path relative to that folder. It
 * answers the document URIs that DocumentFile builds (a document, its children, opening and
 * deleting it). Tests register it under AUTHORITY and hand its tree URIs to the app as the
 * folder picker would.
 */
class LocalDocumentsProvider : ContentProvider() {
    private fun file(uri: Uri) = File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val documentId = DocumentsContract.getDocumentId(uri)
        val ids = if (uri.lastPathSegment == "children") file(uri).list()?.sorted()?.map { "$documentId/$it" } ?: emptyList()
                  else listOf(documentId)
        val cursor = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME))
        for (id in ids) {
            val f = File(Environment.getExternalStorageDirectory(), id)
            if (!f.exists()) throw FileNotFoundException(id)
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.name)
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE)
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:deleteDocument") return super.call(method, arg, extras)
        val uri = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        if (!file(uri).delete()) throw FileNotFoundException(uri.toString())
        return null
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.briderio.stubs.documents"
    }
}
