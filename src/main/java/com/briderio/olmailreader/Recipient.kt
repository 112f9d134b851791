package com.briderio.olmailreader

/**
 * nametype holds one of the companion constants and defaults to SENDER.
 */
data class Recipient(var displayName:String,
                var emailAddress:String,
                var nametype:Int=Recipient.SENDER)
{
    companion object {
        val SENDER=0
        val TO=1
        val CC=2
        val BCC=3

    }
}
