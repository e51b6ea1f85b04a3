/*
 * Holds the send screen's items in its own list, in the order they were added. SendFragment reads
 * this same list, since getItemList returns the list itself. Each row shows the item's title and
 * reports taps on the row or on its remove icon to the fragment's onItemClicked, keyed by strKey.
 * Keys must therefore be unique for lookup and removal to hit the right item.
 */
package com.zalveto.app.ui.nav.ui.send

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R
import org.json.JSONObject

/**
 * The fax items of the send screen: JSON objects with strKey, title and type ("file" with
 * fullPath, "text" with fullContent).
 */
class SendItemListAdapter(val fragContext: SendFragment) : RecyclerView.Adapter<SendItemListAdapter.ItemViewHolder>() {
    val TAG = "SendItemListAdapter"

    /**
     * The inflater is taken from the fragment's context at construction, so the adapter must be
     * created while the fragment is attached.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(fragContext.context)
    private var itemList: ArrayList<JSONObject> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView: View = inflater.inflate(R.layout.send_item_rc_view_item, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The cast holds because SendFragment implements OnItemClickListener.
        holder.bind(itemList[position], fragContext as OnItemClickListener)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.send_item_title)
        val removeView: ImageView = itemView.findViewById(R.id.send_item_remove)

        fun bind(item: JSONObject, clickListener: OnItemClickListener) {
            titleView.text = item.optString("title")
            // Holders are reused, so both listeners are set again on every bind to report the
            // current item's key.
            itemView.setOnClickListener {
                clickListener.onItemClicked(item.getString("strKey"), "itemView")
            }
            removeView.setOnClickListener {
                clickListener.onItemClicked(item.getString("strKey"), "remove")
            }
        }
    }

    override fun getItemCount(): Int = itemList.size

    fun getItemList(): ArrayList<JSONObject> = itemList

    fun addItem(item: JSONObject) {
        itemList.add(item)
        // Every row is redrawn after each add or remove.
        notifyDataSetChanged()
    }

    /**
     * Returns the first item with the key, or null when none has it.
     */
    fun getItemByKey(strKey: String): JSONObject? = itemList.firstOrNull { it.getString("strKey") == strKey }

    fun removeItem(strKey: String) {
        // When the key is missing, remove(null) finds nothing and the list stays as it was.
        itemList.remove(getItemByKey(strKey))
        notifyDataSetChanged()
    }
}
