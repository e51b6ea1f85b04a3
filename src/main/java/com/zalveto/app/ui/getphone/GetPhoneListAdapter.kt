/*
 * Shows phone entries (PhoneVO) in a RecyclerView, each row giving friendlyPhone and region, and
 * lets the recyclerview-selection library select them by strKey. setPhoneVO takes the list in the
 * order given. Every position used afterwards, by binding, by the key provider and by the details
 * lookup, indexes that list. StringItemDetailsLookup resolves a touch to the ItemViewHolder under
 * it, which returns its position and key, and StringItemKeyProvider converts between keys and
 * positions. checkedPosition decides, at bind time, which single row is shown as activated.
 */
package com.zalveto.app.ui.getphone

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R

class GetPhoneListAdapter : RecyclerView.Adapter<GetPhoneListAdapter.ItemViewHolder>() {
    private var itemList: List<PhoneVO> = emptyList()
    private var mSelectionTracker: SelectionTracker<String>? = null

    fun setSelectionTracker(mSelectionTracker: SelectionTracker<String>?) {
        this.mSelectionTracker = mSelectionTracker
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ssp_phone_list_rc_view_item, parent, false)

        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = itemList[position]
        holder.bind(item)
    }

    internal fun setPhoneVO(phoneList: List<PhoneVO>) {
        // Kept in the caller's order without sorting, so row positions match the indexes of the
        // passed list.
        itemList = phoneList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * The position refers to the order passed to setPhoneVO; an out-of-range position throws.
     */
    fun getItemWithPosition(position: Int): PhoneVO {
        return itemList[position]
    }

    /**
     * Activated row index; -1, the default, clears all.
     */
    var checkedPosition: Int = -1

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemLineView1: TextView = itemView.findViewById(R.id.ssp_phone_list_text_line_1)
        val itemLineView3: TextView = itemView.findViewById(R.id.ssp_phone_list_text_line_3)

        fun bind(item: PhoneVO?) {
            itemLineView1.text = item?.friendlyPhone
            itemLineView3.text = item?.region


            // A row is activated only when its adapter position equals checkedPosition; with
            // checkedPosition 0, only the top row lights up. A change to checkedPosition shows
            // only on rows bound after the change.
            if (checkedPosition == -1) {
                itemView.isActivated = false
            } else {
                if (checkedPosition == adapterPosition) {
                    itemView.isActivated = true
                } else {
                    itemView.isActivated = false
                }
            }
        }
        /**
         * Null while a layout is pending (adapterPosition is NO_POSITION), so the tap is ignored.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<String>? {
            // adapterPosition is read again below; this guard keeps NO_POSITION from being used as
            // a list index.
            if (adapterPosition == RecyclerView.NO_POSITION) return null
            return StringItemDetails(
                adapterPosition,
                itemList[adapterPosition].strKey
            )
        }
    }

    class StringItemDetails(var positionParam: Int, var itemParam: String)
        :
        ItemDetailsLookup.ItemDetails<String>() {
        override fun getPosition(): Int {
            return positionParam
        }
        override fun getSelectionKey(): String? {
            return itemParam
        }
    }

    class StringItemKeyProvider(scope: Int, var adapter: GetPhoneListAdapter)
        :
        ItemKeyProvider<String>(scope) {
        override fun getKey(position: Int): String {
            // Returns the key stored at that position exactly as it is, while getPosition below
            // compares keys ignoring case.
            return adapter.itemList[position].strKey
        }

        /**
         * Case-insensitive match, so keys differing only by case resolve to the first one; misses
         * return NO_POSITION.
         */
        override fun getPosition(key: String): Int {
            adapter.itemList.forEachIndexed { index, item ->
                if(item.strKey.equals(key, true)) {
                    return index
                }
            }
            return RecyclerView.NO_POSITION
        }
    }

    class StringItemDetailsLookup(var recyclerView: RecyclerView)
        :
        ItemDetailsLookup<String>() {
        override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
            // A touch that lands between rows or outside any child finds no view, so null is
            // returned.
            val view = recyclerView.findChildViewUnder(e.x, e.y)
            if (view != null) {
                val viewHolder = recyclerView.getChildViewHolder(view)
                if (viewHolder is ItemViewHolder) {
                    return viewHolder.getItemDetails()
                }
            }
            return null
        }
    }
}
