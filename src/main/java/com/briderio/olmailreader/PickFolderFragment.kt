/*
 * Shows a dialog listing the folder tree under the "RootID" argument, and returns the tapped
 * folder's ID, name and root ID as result data before closing. onViewCreated opens the database,
 * builds a FolderTreeArray and attaches the inner adapter. It then expands the tree down to the
 * "FolderID" argument and scrolls that folder into view. findTreeIndex and the adapter both change
 * the same FolderTreeArray, and the adapter reads rows from it by position, so positions shift
 * whenever an item is expanded or collapsed.
 */
package com.briderio.olmailreader

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.CreateDirectoryFailedException
import com.google.android.material.appbar.MaterialToolbar
import java.io.IOException
import kotlin.math.roundToInt

class PickFolderFragment: BaseDialogFragment()
{
    /**
     * Scoped to the activity, so the database object is shared with the host activity and not
     * created per dialog.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }
    private lateinit var adapter:TreeArrayAdapter
    private lateinit var folders:FolderTreeArray

    override fun getLayoutID():Int = R.layout.folderlist

    override fun getResultKey():String = PICKFOLDERKEY


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.selfolder)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener{ dismiss() }

        // On either failure the method returns before the tree and adapter are built. A directory
        // failure shows NoDbDialog, and any other IO error finishes the whole activity.
        try {
            model.db.openDatabase(requireContext())
        }
        catch (e:CreateDirectoryFailedException)
        {
            NoDbDialog().show(parentFragmentManager,"nodb")
            return
        } catch (e: IOException) {
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            requireActivity().finish()
            return
        }
        folders=FolderTreeArray()
        // A missing argument gives -1. If getFolder returns null, the safe call sets the header
        // text to null.
        val rootid=requireArguments().getLong("RootID",-1)
        folders.generate(model.db,rootid)
        val mf=model.db.getFolder(rootid)
        val txt=requireView().findViewById<TextView>(R.id.headerText)
        txt.text=mf?.name
        adapter = TreeArrayAdapter()
        val lb=requireView().findViewById<ListView>(R.id.itemList)
        lb.adapter=adapter
        requireView().findViewById<ListView>(R.id.itemList).setOnItemClickListener { _, _, position, _->
            val fld=adapter.getItem(position) as MailFolder
            setResultCode(AppCompatActivity.RESULT_OK)
            // The parent reads these keys under the PICKFOLDERKEY result key, so renaming one
            // breaks the caller.
            setResultData(bundleOf(
                "FolderID" to fld.folderID,
                "FolderName" to fld.name,
                "RootID" to fld.rootID
            ))
            dismiss() }
        val folderid=requireArguments().getLong("FolderID",-1)
        // The tree must be expanded before setSelection, because the target row only exists in the
        // list once all its ancestors are expanded. A result of -1 means it was not found, and the
        // list stays at the top.
        val id = findTreeIndex(folderid)
        if (id != -1) {
            requireView().findViewById<ListView>(R.id.itemList).setSelection(id)
        }
    }

    /**
     * Returns the list index of folderid after expanding its ancestors. For example, with parents
     * A (top level) and then B, popping A expands A and inserts B below it. The next pass rescans
     * and finds B, so the target row appears.
     */
    private fun findTreeIndex(folderid:Long):Int
    {
        // expand tree to show current folder
        val stack = model.db.findFolderParents(folderid)

        // expand each list item that is in the stack, starting at the top level.
        // the size is re-read every pass because expanding adds items to the tree.
        while (!stack.isEmpty) {
            val curparent = stack.pop()
            var i = 0
            while (i < folders.size()) {
                val treeparent = folders.get(i).folderID
                if (curparent != null && treeparent == curparent) {
                    folders.expandItem(model.db, i, folders.get(i))
                }
                i++
            }
        }
        return folders.indexOfFirst(folderid)
    }
    /**
     * Caches a row's views so a recycled row is not searched again with findViewById.
     */
    private data class ViewHolder(val levelCtrl: ImageView, val iconCtrl: ImageView, val folderCtrl: TextView)


    /**
     * Adapter positions map directly onto FolderTreeArray indices, and each item's id is just its
     * position.
     */
    inner class TreeArrayAdapter : BaseAdapter() {
        private var levelWidth:Int=0
        init
        {
            // The indent per nesting level is 32dp, converted to pixels once; at a density of 2.0
            // this is 64 px.
            levelWidth=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).roundToInt()
        }
        override fun getView(position: Int, view:View?, parent: ViewGroup?):View
        {
            var view2=view
            if (view2==null)  view2=layoutInflater.inflate(R.layout.folderrow, parent,false)
            var h:ViewHolder

            // Checks the original view rather than view2, so listeners and the holder are set up
            // only on freshly inflated rows.
            if (view==null)
            {
                val ctrl=view2!!.findViewById<ImageView>(R.id.LevelImg)
                val icon=view2.findViewById<ImageView>(R.id.ImageView01)
                ctrl.setOnClickListener { toggleExpand(it) }
                icon.setOnClickListener { toggleExpand(ctrl) }
                val ctrl2=view2.findViewById<TextView>(R.id.Name)
                h=ViewHolder(ctrl, icon, ctrl2)
                view2.tag=h
            }

            else h=view2.tag as ViewHolder

            //level control's tag holds the item position so toggleExpand can find the item.
            val item=folders.get(position)
            // Both tags are reset on every bind, because a recycled row can show a different
            // position.
            h.levelCtrl.tag=position
            h.levelCtrl.setTag(R.id.expand,item.isExpanded)
            // INVISIBLE rather than GONE keeps the arrow's space, so folder names stay aligned.
            h.levelCtrl.visibility = if (item.childrenCount==0) View.INVISIBLE else View.VISIBLE
            h.levelCtrl.setImageResource(if (item.isExpanded) R.drawable.ic_expanded else R.drawable.ic_expand)
            val padius=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
            // At a density of 2.0, padius is 4 and levelWidth is 64, so a level-3 item gets 4 + 2
            // × 64 = 132 px. A level-1 item gets only padius.
            val pad=padius+(item.level-1)*levelWidth
            h.levelCtrl.setPadding(pad, padius, padius, padius)
            h.folderCtrl.text = item.name
            return view2
        }

        override fun getCount(): Int {
            return folders.size()
        }

        override fun getItem(position: Int): Any {
            return folders.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        /**
         * Uses the position and expanded state that getView stored on the arrow. The change alters
         * the list length, so the whole list is refreshed.
         */
        fun toggleExpand(v:View)
        {
            val position=v.tag as Int
            val expanded=v.getTag(R.id.expand) as Boolean
            if (expanded) folders.collapseItem(position,folders.get(position))
            else folders.expandItem(model.db, position,folders.get(position))
            adapter.notifyDataSetChanged()
        }
    }
}
