/*
 * Binds attachment rows of a cursor-backed list by drawing a file-type icon for column 3 and
 * leaving every other column to the adapter's default binding. The icon is looked up for the file
 * named by column 2 inside the OlMailReader folder of external storage, and it is capped at 32 dp
 * square.
 */
package com.briderio.olmailreader

import android.content.Context
import android.database.Cursor
import android.os.Environment
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import com.briderio.utility.AndroidFileUtility
import java.io.File

class AttachViewBinder(private val context: Context) : SimpleCursorAdapter.ViewBinder {
    /**
     * Converts 32 dp to pixels for this device's density; for example, density 2.0 gives 64 px.
     */
    private var stdDim = run {
        val metrics = context.resources.displayMetrics
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, metrics).toInt()
    }

    override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
        when (columnIndex) {
            3 -> {
                val imageView = view as ImageView
                imageView.maxWidth = stdDim
                imageView.maxHeight = stdDim
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                val file = File(
                    File(
                        Environment.getExternalStorageDirectory(),
                        "OlMailReader"
                    ),
                    cursor.getString(2)
                )
                val icon = AndroidFileUtility.getFileIcon(context.packageManager, file.absolutePath)
                // A null lookup result falls back to the blank document image.
                if (icon == null) {
                    imageView.setImageResource(R.drawable.blankdoc)
                } else {
                    imageView.setImageDrawable(icon)
                }
                // Returning true tells SimpleCursorAdapter that the view is bound, so it skips its
                // own binding; false lets it bind the column normally.
                return true
            }
            else -> return false
        }
    }
}
