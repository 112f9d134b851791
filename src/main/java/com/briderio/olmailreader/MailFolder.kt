package com.briderio.olmailreader

import android.os.Parcel
import android.os.Parcelable

/**
 * folderID and rootID stay -1 until assigned.
 */
class MailFolder(): Parcelable {
    var folderID: Long = -1 //The ID of this folder
    var rootID: Long = -1 //The ID of the root folder
    var name: String? = null //The name of the folder
    var childrenCount: Int = 0 //The number of child folders
    //These properties are used when displaying the folder tree
    var isExpanded = false //If true then our subfolders are being displayed
    var level = 0 //Used to set a left margin to indicate the subfolder depth

    //Create a MailFolder using the data stored in the parcel
    constructor(parcel: Parcel) : this() {
        // The read order must match writeToParcel exactly; one field out of place misreads every
        // field after it.
        folderID = parcel.readLong()
        name = parcel.readString()
        childrenCount = parcel.readInt()
        rootID = parcel.readLong()
        // The Boolean travels as one byte, and any nonzero value reads as true.
        isExpanded = parcel.readByte() != 0.toByte()
        level = parcel.readInt()
    }

    /** childFolders
     * Gets the ArrayList of child folders
     * @param db - the DataAccess object used to load the child folders
     * @return - the ArrayList of folders
     */
    fun childFolders(db: DataAccess): ArrayList<MailFolder> {
        // Queries the database on every call; nothing is cached, and childrenCount is not
        // consulted.
        return db.loadFolderLevel(folderID)
    }

    /**
     * Puts in the parcel the data needed to recreate the object using the MailFolder(Parcel) constructor
     * @param parcel - the Parcel object to write to
     * @param flags - additional flags
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Keep this order in step with the Parcel constructor.
        parcel.writeLong(folderID)
        parcel.writeString(name)
        parcel.writeInt(childrenCount)
        parcel.writeLong(rootID)
        parcel.writeByte(if (isExpanded) 1 else 0)
        parcel.writeInt(level)
    }

    @Suppress("unused")
    override fun describeContents(): Int {
        // 0 means the parcel holds no file descriptors.
        return 0
    }

    /** CREATOR object that implements the Parcelable.Creator interface
     * This allows the MailFolder object to be passed in a Bundle or a saved state
     */
    companion object CREATOR: Parcelable.Creator<MailFolder> {
        /** createFromParcel
         * Creates an instance of this object from a Parcel
         * @param parcel - the parcel holding the data to create the MailFolder
         */
        override fun createFromParcel(parcel: Parcel): MailFolder {
            return MailFolder(parcel)
        }

        /** newArray
         * Creates a new array of null MailFolder objects
         * @param size - the number of elements in the array
         * @return - the array of MailFolders
         */
        override fun newArray(size: Int): Array<MailFolder?> {
            // The slots stay null until the caller fills them.
            return arrayOfNulls(size)
        }
    }
}
