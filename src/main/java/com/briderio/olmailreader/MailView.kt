package com.briderio.olmailreader

import android.os.Bundle

/**
 * MailView Interface
 * A common interface for whatever view displays an email
 */
interface MailView {
    /**displayEmail
     * Display the email
     * @param args - the arguments from the type of email
     */
    fun displayEmail(args: Bundle)
    /** clearEmail
     * Clears/hides/returns the display to the no email displayed
     */
    fun clearEmail()

}
