package com.briderio.olmailreader

const val FIRSTYEAR = 2012

// Request codes
const val STORAGEPREQ = 1001

const val PICKFOLDERREQ = 1002

const val EXPORTSAVEREQ = 1003

const val OPTIONSREQ = 1004

// Keys for data passed
const val KEYNAME = "ResultKey"

/**
 * AttachmentDialog posts the chosen attachment ID as a fragment result under this key.
 */
const val ATTACHDLGKEY = "AttachmentDialog"

const val PICKFOLDERKEY = "PickFolder"

const val REPLYKEY = "Reply"

const val REPLYALLKEY = "ReplyAll"

const val MAILVIEWKEY = "MailView"
