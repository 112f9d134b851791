package com.briderio.olmailreader

/**
 * FolderTreeArray Class
 * Handles recycling mail folders in an efficient fashion
 * Loads child folders as needed
 */
class FolderTreeArray {
    /**
     * Flat display order: each folder is followed directly by its expanded descendants, with level
     * giving depth. This is a var because collapseItem swaps in a new list.
     */
    private var array: ArrayList<MailFolder> = ArrayList()

    /** generate
     * Generates the folder array for a root folder
     * @param db - the database to load new child folders from
     * @param rootID - the ID of the root folder
     */
    fun generate(db: DataAccess, rootID: Long) {
        array.clear()
        // The root itself is never in the array; its direct children start at level 1.
        for (item in db.loadFolderLevel(rootID)) { //The first level under the root
            item.level = 1
            add(db, item)
        }
    }

    /** size
     * Gets the current size of the folder array
     * @return - the count of number of elements in the folder array
     */
    fun size(): Int {
        return array.size
    }

    /** add
     * Adds a folder to the end of the array - recursive
     * @param db - the DataAccess object used to load and expand folders
     * @param item - the MailFolder to add
     */
    fun add(db: DataAccess, item: MailFolder) {
        array.add(item)
        // Every expanded folder costs a database query, and the recursion goes as deep as the
        // expanded nesting.
        if (item.isExpanded) {
            for (child in item.childFolders(db)) {
                child.level = item.level + 1
                add(db, child)
            }
        }
    }

    /** add
     * Adds a folder into the array at the said index - recursive
     * @param db - the DataAccess object used to load and expand folders
     * @param index - the index to insert the item
     * @param item - the MailFolder to add
     * @return - the index after the last inserted folder
     */
    fun add(db: DataAccess, index: Int, item: MailFolder): Int {
        // Returns the slot after the inserted subtree. For example, inserting at 3 a folder with
        // two unexpanded children puts them at 4 and 5 and returns 6.
        array.add(index, item)
        var offset: Int = index + 1
        if (item.isExpanded) {
            for (child in item.childFolders(db)) {
                child.level = item.level + 1
                offset = add(db, offset, child)
            }
        }
        return offset
    }

    /** remove
     * Removes a specified folder from the array
     * @param item - The MailFolder to remove
     * @return - true if successful
     */
    fun remove(item: MailFolder): Boolean {
        // MailFolder does not override equals, so this matches the same instance, not the same
        // folderID.
        return array.remove(item)
    }

    /** remove
     * Removes a specified folder from the array
     * @param index - The index of the MailFolder to remove
     */
    fun remove(index: Int) {
        array.removeAt(index)
    }

    /** expandItem
     * Expands a mail folder and adds any child folders
     * @param db - the DataAccess object used to load folders
     * @param index - The index of the item
     * @param item - The MailFolder to expand
     */
    fun expandItem(db: DataAccess, index: Int, item: MailFolder) {
        // The item itself must already sit at index; only its children are inserted after it.
        item.isExpanded = true
        var offset: Int = index + 1
        if (item.isExpanded) {
            for (child in item.childFolders(db)) {
                child.level = item.level + 1
                offset = add(db, offset, child)
            }
        }
    }

    /** collapseItem
     * Folds up a mail folder and removes any child folders
     * @param index - The index of the item
     * @param item - The MailFolder to fold up
     */
    fun collapseItem(index: Int, item: MailFolder): Int {
        item.isExpanded = false
        val start = index + 1
        val stop: Int = size()
        if (start >= stop) return index //There are no child folders
        // A stop of 0 means no later folder is at the item's level or above, so the subtree runs
        // to the end. 0 cannot be a real stop because start is at least 1.
        var found: Int = 0 //The index of the next folder at the same or a higher level
        //Find where the child folders end
        for (i in start until stop) {
            if (get(i).level <= item.level) {
                found = i
                break
            }
        }
        // For example, item at 2 (level 1), entries 3 and 4 (level 2), entry 5 (level 1): start is
        // 3 and found is 5, so entries 3 and 4 go.
        if (found - start == 1) { //There was only one folder so remove it
            array.removeAt(start)
        }
        else if (found == 0) { //We have to remove the rest of the elements
            // subList is only a view, so it is copied into a new list before array is replaced.
            val list1 = array.subList(0, start)
            val tmp1 = ArrayList<MailFolder>(list1.size)
            tmp1.addAll(list1)
            array = tmp1 //Splice out all the elements we don't want
        }
        else { //We need to get rid of some of the array elements
            val list1 = array.subList(0, start)
            val list2 = array.subList(found, array.size)
            val tmp1 = ArrayList<MailFolder>(list1.size + list2.size)
            tmp1.addAll(list1)
            tmp1.addAll(list2)
            array = tmp1 //Splice out all the elements we don't want
        }
        // The index is counted before removal. It is index when nothing follows, and 0 when the
        // subtree ran to the end.
        return found
    }

    /** get
     * Gets the Folder item at the specified index
     * @param index - the index of the item
     */
    operator fun get(index: Int): MailFolder {
        return array[index]
    }

    /** indexOf
     * Finds the index of MailFolder
     * @param item - The MailFolder to find
     */
    fun indexOf(item: MailFolder): Int {
        return array.indexOf(item)
    }

    /** indexOfFirst
     * Finds the index of the first occurrence of a MailFolder ID
     * @param folderID - The ID of the MailFolder to find
     */
    fun indexOfFirst(folderID: Long): Int {
        for ((i, item) in array.withIndex()) {
            if (item.folderID == folderID) return i
        }
        return -1
    }
}
