package com.briderio.olmailreader

import android.content.Context
import android.database.Cursor
import android.view.View
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import com.briderio.utility.DateTime

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * MailViewBinder Class implements SimpleCursorAdapter.ViewBinder
 * Helps set up and format the mail view items
 * @param context - the context used to format the date
 */
class MailViewBinder(private val context: Context) : SimpleCursorAdapter.ViewBinder {
    /** setViewValue
     * This method helps format the data displayed in the mail list
     * @param view - the view connected to the adapter
     * @param cursor - the cursor pointing to the data to display
     * @param columnIndex - the exact column to retrieve data from
     * @return - true if the view values were set from the cursor
     */
    override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
        // The numbers are positions in the cursor's columns. Only 1, 4, 7 and 8 are bound here;
        // returning false leaves the others to the adapter's default binding.
        when(columnIndex) {
            1 -> { //Display the name and address
                val text: TextView = view as TextView
                // The view for column 1 also shows column 2 in parentheses after it.
                val string = String.format("%s (%s)", cursor.getString(1), cursor.getString(2))
                text.text = string
                return true
            }
            4 -> { //Format the date
                val text: TextView = view as TextView
                val stringTime = cursor.getString(4)
                val date = DateTime()
                // Locale.US keeps parsing of the stored timestamp independent of the device
                // locale. A new formatter is built for each bind.
                val oFormat = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US)
                try {
                    val javaDate: Date = oFormat.parse(stringTime)
                    date.setTimeInMillis(javaDate.time)
                    text.text = date.getEmailStyleString(context)
                } catch (except : ParseException) {
                }
                // True even when parsing failed, so the view keeps its old text instead of the
                // adapter writing the raw column value.
                return true
            }
            8 -> { //Image setting
                val image: ImageView = view as ImageView
                val flag: Int = cursor.getInt(8)
                // Flag 1 hides the icon, 2 shows an exclamation mark and 0 a down arrow. Any other
                // value leaves the image as it was.
                when(flag) {
                    1 -> {
                        // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
                        image.visibility = View.INVISIBLE
                        return true
                    }
                    2 -> {
                        image.setImageResource(R.drawable.exclamation)
                        image.visibility = View.VISIBLE
                        return true
                    }
                    0 -> {
                        image.setImageResource(R.drawable.downarrow)
                        image.visibility = View.VISIBLE
                        return true
                    }
                }
                return true
            }
            7 -> {//Visibility of the paper clip depends on the value
                val image: ImageView = view as ImageView
                // Any positive value in column 7 shows the paper clip; zero or less hides it but
                // keeps its space.
                if (cursor.getInt(7) > 0)
                    image.visibility = View.VISIBLE
                else
                    image.visibility = View.INVISIBLE
                return true
            }
        }
        return false
    }
}
