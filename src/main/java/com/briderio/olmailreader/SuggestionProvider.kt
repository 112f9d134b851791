/*
 * Sets up the recent-search suggestion store under this authority, recording each search query as
 * one line.
 */
package com.briderio.olmailreader

import android.content.SearchRecentSuggestionsProvider

class SuggestionProvider: SearchRecentSuggestionsProvider() {
    init {
        setupSuggestions(AUTHORITY, MODE)
    }
    companion object {
        val AUTHORITY = "com.briderio.olmailreader.SuggestionProvider"
        val MODE: Int = DATABASE_MODE_QUERIES
    }
}
