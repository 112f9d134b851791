/*
 * Defines an exception type that carries no message, cause or extra fields.
 */
package com.briderio.olmailreader

class InvalidFolderException: Exception() {
}
