/*
 * Shows country rows, held as JSONObject items, in a RecyclerView sorted by name, and lets the
 * recyclerview-selection library select them by their "strKey" string. setCountryVO replaces and
 * sorts the list. Every later position, from onBindViewHolder to the key provider and the details
 * lookup, indexes that sorted list. A touch goes from StringItemDetailsLookup to the row's
 * ItemViewHolder, which turns its adapter position into a StringItemDetails carrying the key,
 * while StringItemKeyProvider maps between keys and positions over the same list. Row highlighting
 * comes from checkedPosition, read at bind time.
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
import org.json.JSONObject

class CountryListAdapter : RecyclerView.Adapter<CountryListAdapter.ItemViewHolder>() {
    private var itemList: List<JSONObject> = emptyList()
    private var mSelectionTracker: SelectionTracker<String>? = null

    fun setSelectionTracker(mSelectionTracker: SelectionTracker<String>?) {
        this.mSelectionTracker = mSelectionTracker
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.country_list_rc_view_item, parent, false)

        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = itemList[position]
        holder.bind(item)
    }

    internal fun setCountryVO(countries: List<JSONObject>) {
        // Sorting means positions differ from the caller's list order. optString keeps a row
        // without countryName from throwing during the sort, but bind still calls getString on
        // that row.
        itemList = countries.sortedBy{it.optString("countryName")}
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Indexes the sorted list, so position 0 is the first country by name, not the first one
     * passed in; an out-of-range position throws.
     */
    fun getItemWithPosition(position: Int): JSONObject {
        return itemList[position]
    }

    /**
     * Row index shown as activated; -1, the default, means none.
     */
    var checkedPosition: Int = -1

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemLineView1: TextView = itemView.findViewById(R.id.country_list_text_line_1)

        fun bind(item: JSONObject?) {
            itemLineView1.text = item?.getString("countryName")
            // A row is activated only when its own adapter position equals checkedPosition; with
            // checkedPosition 2, the row at 2 lights up and rows 0, 1 and 3 are cleared.
            // Reassigning checkedPosition redraws nothing by itself: rows take the new value on
            // their next bind.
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
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return null
            // Reads the key from the same sorted list that StringItemKeyProvider uses, so both
            // agree on which key sits at this position.
            val strKey = itemList[position].getString("strKey")
            return StringItemDetails(position, strKey)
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

    class StringItemKeyProvider(scope: Int, var adapter: CountryListAdapter)
        :
        ItemKeyProvider<String>(scope) {
        override fun getKey(position: Int): String {
            return adapter.itemList[position].getString("strKey")
        }

        /**
         * Linear, case-insensitive search over the sorted list; an unknown key maps to NO_POSITION.
         */
        override fun getPosition(key: String): Int {
            adapter.itemList.forEachIndexed { index, item ->
                if(item.getString("strKey").equals(key, true)) {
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
            // Hit-tests the touch point against the laid-out children; a touch on empty space
            // finds no view and yields null, so nothing is selected.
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
