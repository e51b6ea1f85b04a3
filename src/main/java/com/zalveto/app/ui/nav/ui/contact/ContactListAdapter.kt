/*
 * Shows a list of ContactVO rows in a RecyclerView for ContactFragment and links each row to the
 * androidx selection library by the contact's string id. The fragment supplies the list through
 * setContactsList. After that, removeItem and updateItem edit that same list in place, matching
 * ids without regard to case. Each bound row reports taps back to the fragment, tagged "itemView"
 * or "delete". StringItemKeyProvider and StringItemDetailsLookup convert between ids and adapter
 * positions, so a SelectionTracker passed to setSelectionTracker can follow touches.
 */
package com.zalveto.app.ui.nav.ui.contact

import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R
import com.zalveto.app.data.vo.ContactVO

class ContactListAdapter(val fragContext: ContactFragment, val mode: String) :
    RecyclerView.Adapter<ContactListAdapter.ItemViewHolder>() {

    val TAG = "ContactListAdapter"

    private var mSelectionTracker: SelectionTracker<String>? = null
    /**
     * Adapter position of the row drawn as activated, and -1 deactivates every row. The starting
     * value of 0 activates the first row until this is changed.
     */
    var checkedPosition = 0
    private val inflater: LayoutInflater = LayoutInflater.from(fragContext.context)
    private var itemList = mutableListOf<ContactVO>()

    fun setSelectionTracker(mSelectionTracker: SelectionTracker<String>?) {
        this.mSelectionTracker = mSelectionTracker
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = inflater.inflate(R.layout.contact_rc_view_item, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val current = itemList[position]
            // The cast throws ClassCastException unless the fragment implements
            // OnItemClickListener.
            holder.bind(current, fragContext as OnItemClickListener, mode)
    }

    /**
     * Keeps the caller's list itself rather than a copy, so removeItem and updateItem change the
     * caller's list too, and then redraws every row.
     */
    internal fun setContactsList(itemList: MutableList<ContactVO>) {
        this.itemList = itemList
        notifyDataSetChanged()
    }

    /**
     * The argument is not read; this only redraws all rows.
     */
    internal fun updateContact(item: ContactVO) {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    fun getItemWithPosition(position: Int): ContactVO {
        return itemList.get(position)
    }

    /**
     * Scans in order and returns the first index whose id matches ignoring case, or -1. For
     * example, ids ["a1","B2"] with key "b2" give 1.
     */
    fun getItemPossitionByKey(contactLogId: String): Int {
        var index = 0
        for(vo:ContactVO in itemList){
            if(vo.id.equals(contactLogId, true)){
                return index
            }
            index++
        }
        return -1
    }

    /**
     * An unknown id leaves the list untouched; a known one is removed and every row is redrawn.
     */
    fun removeItem(contactLogId: String) {
        val deleteItemPossition = getItemPossitionByKey(contactLogId)
        if(deleteItemPossition != -1){
            itemList.removeAt(deleteItemPossition)
            notifyDataSetChanged()
        }
    }

    /**
     * Copies the name, email and both phone fields onto every entry with a matching id. With
     * duplicate ids, only the index of the last match is refreshed.
     */
    fun updateItem(contactVO: ContactVO) {
        var changedIndex = -1

        var index = 0
        for(vo:ContactVO in itemList){
            if(vo.id.equals(contactVO.id, true)){
                vo.contactName=contactVO.contactName
                vo.email=contactVO.email
                vo.phoneNumber=contactVO.phoneNumber
                vo.friendlyPhoneNumber=contactVO.friendlyPhoneNumber
                changedIndex = index
            }
            index++
        }

        Log.d(TAG, "changedIndex "+changedIndex)
        if(changedIndex >= 0){
            notifyItemChanged(changedIndex)
        }
    }

    /**
     * Finds the row under a touch point. It returns null for empty space or a holder of another
     * type, which the selection library reads as no item.
     */
    class StringItemDetailsLookup(var recyclerView: RecyclerView) :
        ItemDetailsLookup<String>() {

        override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
            val v = recyclerView.findChildViewUnder(e.x, e.y)
            if (v != null) {
                val vh = recyclerView.getChildViewHolder(v)
                if (vh is ItemViewHolder) {
                    return vh.getItemDetails()
                }
            }
            return null
        }
    }

   inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textItemView1: TextView = itemView.findViewById(R.id.contact_text_line_1)
            val textItemView2: TextView = itemView.findViewById(R.id.contact_text_line_2)
            val imageItemDelete: ImageView = itemView.findViewById(R.id.delete_contact)

            fun bind(item: ContactVO, clickListener: OnItemClickListener, mode: String) {
                if(item.contactName != null){
                    textItemView1.text = item.contactName
                    textItemView2.text = PhoneNumberUtils.formatNumber(item.phoneNumber,"US")
                    textItemView2.visibility = View.VISIBLE
                }else{
                    textItemView1.text = PhoneNumberUtils.formatNumber(item.phoneNumber,"US")
                    textItemView2.visibility = View.GONE
                }

                // Activation is recomputed on every bind because holders are reused, and a
                // recycled row would otherwise keep its old state.
                if (checkedPosition == -1) {
                    itemView.isActivated = false
                } else {
                    itemView.isActivated = (checkedPosition == adapterPosition)
                }

                itemView.setOnClickListener {
                    clickListener.onItemClicked(item, "itemView")
                }

                // The mode check ignores case. In "contactSelectMode" the delete icon is hidden
                // and gets no listener.
                if("contactSelectMode".equals(mode, true)){
                    imageItemDelete.visibility = View.GONE
                }else{
                    imageItemDelete.setOnClickListener {
                        clickListener.onItemClicked(item, "delete")
                    }
                }
            }

           // Null while the row's position is unknown (a layout pending after a data set change).
           fun getItemDetails(): ItemDetailsLookup.ItemDetails<String>? =
               if (adapterPosition == RecyclerView.NO_POSITION) null
               else StringItemDetails(adapterPosition,itemList[adapterPosition].id)
        }

    /**
     * Converts between positions and ids by asking the adapter. getPosition returns -1 for an id
     * no longer in the list.
     */
    class StringItemKeyProvider(scope:Int,var contactListAdapter: ContactListAdapter):ItemKeyProvider<String>(scope){

        override fun getKey(position: Int): String? {
            return contactListAdapter.getItemWithPosition(position).id
        }

        override fun getPosition(key: String): Int {
           return contactListAdapter.getItemPossitionByKey(key)
        }
    }

    /**
     * A fixed snapshot of one row's position and id, created anew on each lookup.
     */
    class StringItemDetails(var positionParam:Int,var itemParam:String):ItemDetailsLookup.ItemDetails<String>(){

        override fun getSelectionKey(): String {
            return itemParam
        }

        override fun getPosition():Int {
           return positionParam
        }
    }


}
