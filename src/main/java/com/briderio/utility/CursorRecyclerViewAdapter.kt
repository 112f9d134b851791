/*
 * Adapts a database Cursor to a RecyclerView: the row count, stable IDs from the "_id" column and
 * binding all come from the current cursor, which is moved to the requested row before a
 * subclass's three-argument onBindViewHolder reads it. A DataSetObserver on the cursor flips
 * mDataValid and refreshes the list when the cursor's data changes or is invalidated. It also
 * tracks a set of selected positions and a separate single selected position, both keyed by
 * adapter position.
 */
package com.briderio.utility

import android.database.Cursor
import android.database.DataSetObserver
import android.util.SparseBooleanArray
import androidx.recyclerview.widget.RecyclerView

abstract class CursorRecyclerViewAdapter<VH : RecyclerView.ViewHolder>(private var cursor: Cursor?) : RecyclerView.Adapter<VH>() {

    /**
     * Keeps mDataValid in step with the cursor; after onInvalidated, getItemCount reports 0 and
     * onBindViewHolder throws until onChanged or swapCursor makes the data valid again.
     */
    private inner class NotifyingDataSetObserver : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            mDataValid = true
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            super.onInvalidated()
            mDataValid = false
            notifyDataSetChanged()
        }
    }

    private var mDataValid = cursor != null

    /**
     * This is -1 when there is no cursor or the cursor lacks an "_id" column, whereas swapCursor
     * throws in that case.
     */
    private var mRowIdColumn = if (mDataValid) cursor!!.getColumnIndex("_id") else -1

    private val mDataSetObserver = NotifyingDataSetObserver()


    /**
     * Holds only selected positions as keys, because deselecting deletes the key, so size() equals
     * the number of selected items.
     */
    protected var selectedItems = SparseBooleanArray()

    val selectedItemCount: Int
        get() = selectedItems.size()

    var selectionMode: Boolean = false

    /**
     * -1 means nothing is singly selected.
     */
    private var selection: Int = -1

    init {
        if (cursor != null) cursor!!.registerDataSetObserver(mDataSetObserver)
    }


    override fun getItemCount(): Int {
        return if (mDataValid && cursor != null) {
            cursor!!.count
        } else {
            0
        }
    }


    override fun getItemId(position: Int): Long {
        // Returns 0 when the data is invalid or the position cannot be reached.
        return if (mDataValid && cursor != null && cursor!!.moveToPosition(position)) {
            cursor!!.getLong(mRowIdColumn)
        } else {
            0
        }
    }

    /**
     * Returns the shared cursor moved to the row, so read from it before anything else moves it.
     */
    fun getItem(position: Int): Cursor? {
        return if (mDataValid && cursor != null && cursor!!.moveToPosition(position)) {
            cursor
        } else {
            null
        }
    }

    fun getCursor(): Cursor? {
        return cursor
    }

    /**
     * Passes true whatever the argument is, so the IDs from getItemId are always treated as
     * stable.
     */
    override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(true)
    }

    abstract fun onBindViewHolder(viewHolder: VH, cursor: Cursor?, position: Int)

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        if (!mDataValid) {
            throw IllegalStateException("this should only be called when the cursor is valid")
        }
        if (!cursor!!.moveToPosition(position)) {
            throw IllegalStateException("couldn't move cursor to position $position")
        }

        onBindViewHolder(viewHolder, cursor, position)
    }

    fun changeCursor(cursor: Cursor) {
        val old = swapCursor(cursor)
        old?.close()
    }

    /**
     * Returns null for the cursor already held, so changeCursor then closes nothing; otherwise it
     * returns the old cursor unclosed for the caller. Selections are left as they are, still keyed
     * by positions in the old data.
     */
    fun swapCursor(newCursor: Cursor): Cursor? {
        if (newCursor === cursor) {
            return null
        }
        val oldCursor = cursor
        oldCursor?.unregisterDataSetObserver(mDataSetObserver)
        cursor = newCursor
        cursor!!.registerDataSetObserver(mDataSetObserver)
        mRowIdColumn = newCursor.getColumnIndexOrThrow("_id")
        mDataValid = true
        notifyDataSetChanged()
        return oldCursor
    }

    fun toggleSelection(pos: Int) {
        if (selectedItems.get(pos, false))
            selectedItems.delete(pos)
        else
            selectedItems.put(pos, true)

        notifyDataSetChanged()
    }

    /**
     * Unlike the other selection setters this does not call notifyDataSetChanged, so the caller
     * must refresh the views.
     */
    fun setSelection(pos: Int, isSelected: Boolean) {
        if (!isSelected)
            selectedItems.delete(pos)
        else
            selectedItems.put(pos, isSelected)
    }

    fun setSelections(sels: ArrayList<Int>) {
        for (sel in sels)
            selectedItems.put(sel, true)

        notifyDataSetChanged()
    }

    /**
     * Selects positions 0 until itemCount, which covers no positions while the data is invalid.
     */
    fun selectAll() {
        for (i in 0 until itemCount)
            selectedItems.put(i, true)

        notifyDataSetChanged()
    }

    fun getSingleSelection(): Int {
        return selection
    }

    fun setSingleSelection(position: Int) {
        selection = position
        notifyDataSetChanged()
    }

    fun clearSingleSelection() {
        selection = -1
        notifyDataSetChanged()
    }

    fun clearSelections() {
        selectedItems.clear()
        notifyDataSetChanged()
    }

    /**
     * Keys come back in ascending order because SparseBooleanArray keeps them sorted.
     */
    fun getSelectedItems(): ArrayList<Int> {
        val list = ArrayList<Int>(selectedItems.size())
        for (i in 0 until selectedItems.size()) {
            list.add(selectedItems.keyAt(i))
        }

        return list
    }

    fun isSingleSelected(pos: Int): Boolean {
        return pos == selection
    }

    /**
     * A position that was never selected reads as false.
     */
    fun isSelected(pos: Int): Boolean {
        return selectedItems.get(pos)
    }

}
