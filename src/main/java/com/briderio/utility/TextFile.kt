/*
 * Reads and writes UTF-8 text at a Uri, using direct file streams when the scheme is "file" and a
 * content-resolver file descriptor for any other scheme. The list writer hands its open stream to
 * a private helper, and the Uri reader fills a list through readLines. The InputStream reader
 * joins lines back into one string. Each stream is closed by a use block, and IOExceptions reach
 * the caller.
 */
package com.briderio.utility

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * Functions allows read/write functionalities
 */
object TextFile {
    /**
     * Writes text to a text file.
     */
    @Throws(IOException::class)
    fun writeToFile(text: String, context: Context, fileUri: Uri) {
        // A null or non-"file" scheme, such as "content", takes the content-resolver branch.
        if (fileUri.scheme != null && fileUri.scheme == "file") {
            val path = fileUri.path
            BufferedWriter(
                OutputStreamWriter(
                    FileOutputStream(path), "UTF-8"
                )

            ).use { out -> out.write(text) }
        } else {
            // Mode "wt" truncates, so old content longer than the new text is not left behind. A
            // null descriptor skips the write without raising an error.
            context.contentResolver.openFileDescriptor(fileUri, "wt")
                ?.use { pfd ->
                    BufferedWriter(
                        OutputStreamWriter(
                            FileOutputStream(pfd.fileDescriptor), "UTF-8"
                        )
                    ).use { out -> out.write(text) }
                }
        }
    }

    /**
     * Writes array of strings, each line one string.
     */
    @Throws(IOException::class)
    fun writeToFile(
        textLines: MutableList<String?>,
        context: Context,
        fileUri: Uri
    ) {
        if (fileUri.scheme != null && fileUri.scheme == "file") {
            val path = fileUri.path
            BufferedWriter(
                OutputStreamWriter(
                    FileOutputStream(path), "UTF-8"
                )

            ).use { out -> writeToFile(textLines, out) }
        } else {
            context.contentResolver.openFileDescriptor(fileUri, "wt").use { pfd ->
                if (pfd != null) {
                    BufferedWriter(
                        OutputStreamWriter(
                            FileOutputStream(pfd.fileDescriptor), "UTF-8"
                        )

                    ).use { out -> writeToFile(textLines, out) }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun writeToFile(textLines: MutableList<String?>, out: BufferedWriter) {
        for (line: String? in textLines) {
            out.write(line)
            // newLine writes the platform separator after every entry, including the last one, so
            // ["a","b"] becomes "a\nb\n" on Android.
            out.newLine()
        }
    }

    /**
     * read text from a file, each line becomes a list entry
     */
    @Throws(IOException::class)
    fun readFromFile(context: Context, fileUri: Uri): MutableList<String?> {
        // If the resolver returns no descriptor, this list comes back empty.
        val output: MutableList<String?> = ArrayList<String?>()
        if (fileUri.scheme != null && fileUri.scheme == "file") {
            // for internal files, use fileStreams
            val path = fileUri.path
            BufferedReader(
                InputStreamReader(
                    FileInputStream(path), "UTF-8"
                )

            ).use { input ->
                // use the input stream
                readLines(output, input)
            }
        } else {
            // otherwise, use parcels
            context.contentResolver.openFileDescriptor(fileUri, "r").use { pfd ->
                if (pfd != null) {
                    BufferedReader(
                        InputStreamReader(
                            FileInputStream(pfd.fileDescriptor), "UTF-8"
                        )

                    ).use { input ->
                        // use the input stream
                        readLines(output, input)
                    }
                }
            }
        }
        return output
    }

    @Throws(IOException::class)
    private fun readLines(
        output: MutableList<String?>,
        input: BufferedReader
    ) {
        // readLine strips line terminators, and a final newline adds no empty entry, so "a\nb\n"
        // gives ["a","b"].
        var line: String?
        while ((input.readLine().also { line = it }) != null) {
            output.add(line)
        }
    }

    /**
     * read text from an input stream, return a string representing the entire content
     */
    @Throws(IOException::class)
    fun readFromFile(input: InputStream): String {
        val builder = StringBuilder()
        // Closing this reader also closes the caller's stream.
        BufferedReader(InputStreamReader(input, "UTF-8"))
            .use { reader ->
                var line: String?
                while ((reader.readLine().also { line = it }) != null) {
                    // Every line, including the last, ends with "\n", so "a\r\nb" becomes
                    // "a\nb\n".
                    builder.append(line).appendLine()
                }
            }

        return builder.toString()
    }
}
