package com.briderio.utility

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

object AndroidFileUtility {
    /**
     * Copies the whole stream and closes both streams.
     */
    @Throws(IOException::class)
    fun copyFile(input: InputStream, output: OutputStream) {
        input.use { i -> output.use { o -> i.copyTo(o) } }
    }

    /**
     * The MIME type for the file name's extension, or null when it has none or it is unknown.
     */
    fun getMimeType(path: String): String? {
        val ext = File(path).name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return if (ext.isEmpty()) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /**
     * The icon of an app that views this type of file, or null when no app does.
     */
    fun getFileIcon(pm: PackageManager, path: String): Drawable? {
        val type = getMimeType(path) ?: return null
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(path)), type)
        return pm.queryIntentActivities(intent, 0).firstOrNull()?.loadIcon(pm)
    }
}
