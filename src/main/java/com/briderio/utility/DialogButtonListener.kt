package com.briderio.utility

import android.os.Bundle

/**
 * Receives callbacks from dialog buttons, along with the dialog's ID
 * and arguments
 */
interface DialogButtonListener {
    /**
     * dialogID tells apart dialogs sharing one listener; args may be null.
     */
    fun onPositiveClicked(dialogID: Int, args: Bundle?)
    fun onNegativeClicked(dialogID: Int, args: Bundle?)
    fun onNeutralClicked(dialogID: Int, args: Bundle?)
}
