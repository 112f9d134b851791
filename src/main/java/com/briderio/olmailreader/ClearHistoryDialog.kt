/*
 * Asks the user to confirm, then clears the saved recent search suggestions for the app's
 * suggestion provider; cancel leaves the history as it is.
 */
package com.briderio.olmailreader

import android.app.Dialog
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ClearHistoryDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.clearhistory)
        builder.setMessage(R.string.askclearhistory)
        builder.setPositiveButton(R.string.clear) { di, _ ->
            di.dismiss()
            // The authority and mode must match the ones the provider was set up with, or a
            // different stored history would be targeted.
            SearchRecentSuggestions(
                activity,
                SuggestionProvider.AUTHORITY,
                SuggestionProvider.MODE
            ).clearHistory()
        }
        builder.setNegativeButton(R.string.cancel) { di, _ ->
            di.cancel()
        }
        return builder.create()
    }
}
