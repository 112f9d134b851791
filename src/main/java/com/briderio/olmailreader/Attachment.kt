/*
 * Holds one attachment's ID, display name, file name and path.
 */
package com.briderio.olmailreader

data class Attachment(
    var attachID: Long = 0,
    var displayName: String? = null,
    var filename: String? = null,
    var path: String? = null
)
