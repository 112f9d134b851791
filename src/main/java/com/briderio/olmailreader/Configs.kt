/*
 * Wraps the app's default shared preferences with typed accessors for the last opened folder and
 * root, a stored database key, and display options. Each setter writes at once through an edit
 * block, and each getter falls back to a default when its key is absent.
 */
package com.briderio.olmailreader

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager

class Configs(context: Context) {
    private val configs: SharedPreferences

    /**
     * Every construction removes the "LastRoot" entry, so no value under that key survives the
     * creation of a Configs.
     */
    init {
        configs = PreferenceManager.getDefaultSharedPreferences(context)
        configs.edit {
            remove("LastRoot")
        }
    }

    var lastFolder: Long
        get() {
            // A value saved earlier as an Int makes getLong throw ClassCastException, so it is
            // read as an Int and widened; -1 means no folder is saved.
            return try {
                configs.getLong("LastFolder", -1)
            } catch (_: ClassCastException) {
                configs.getInt("LastFolder", -1).toLong()
            }
        }
        set(folderID) = configs.edit { putLong("LastFolder", folderID) }

    var lastFolderName: String?
        get() {
            return configs.getString("LastFolderName", null)
        }
        set(folder) = configs.edit { putString("LastFolderName", folder) }

    var lastRootFolderId: Long
        get() {
            // Returns 0 when no root ID is stored.
            return configs.getLong("LastRootID", 0)
        }
        set(id) {
            configs.edit {
                putLong("LastRootID", id)
            }
        }

    var lastRootFolder: String?
        get() {
            return configs.getString("LastRootName", null)
        }
        set(folder) {
            configs.edit {
                putString("LastRootName", folder)
            }
        }

    var dbKey: Long
        get() {
            return configs.getLong("DbKey", 0)
        }
        set(key) {
            configs.edit {
                putLong("DbKey", key)
            }
        }

    /**
     * Removes only "LastFolder" and "LastRoot"; the folder name, root ID, root name and database
     * key stay.
     */
    fun deleteSavedValues() {
        configs.edit {
            remove("LastFolder")
            remove("LastRoot")
        }
    }

    fun shouldDisplayNames(): Boolean {
        return configs.getBoolean("DisplayNames", false)
    }

    fun shouldDisplayEmailWarning(): Boolean {
        // Defaults to true, so the warning shows until false is stored through
        // setDisplayEmailWarning.
        return configs.getBoolean("EmailWarning", true)
    }

    fun setDisplayEmailWarning(value: Boolean) {
        configs.edit {
            putBoolean("EmailWarning", value)
        }
    }
}
