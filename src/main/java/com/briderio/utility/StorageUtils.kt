package com.briderio.utility

/**
 * The storage volumes' root folders, as StorageOptions finds them.
 */
object StorageUtils {
    class StorageInfo(val path: String)

    val storageList: List<StorageInfo>
        get() {
            StorageOptions.determineStorageOptions()
            return StorageOptions.paths.map { StorageInfo(it) }
        }
}
