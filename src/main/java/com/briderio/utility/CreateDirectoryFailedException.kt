package com.briderio.utility

/**
 * A folder that is needed could not be found or made; the message names it.
 */
class CreateDirectoryFailedException(message: String) : Exception(message)
