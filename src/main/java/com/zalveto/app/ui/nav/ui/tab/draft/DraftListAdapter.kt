/*
 * Shows draft faxes in a RecyclerView, one row per draft with its phone number, file count and
 * last-update time. The hosting DraftFragment supplies the inflater context and, cast to
 * OnItemClickListener, receives row taps tagged "itemView" and delete-icon taps tagged "remove".
 * setItemList replaces the list and removeItem shrinks it, and both call notifyDataSetChanged.
 */
package com.zalveto.app.ui.nav.ui.tab.draft

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R
import com.zalveto.app.data.domain.DraftFax
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.ArrayList

class DraftListAdapter(val fragContext: DraftFragment) : RecyclerView.Adapter<DraftListAdapter.ItemViewHolder>() {
    val TAG = "DraftListAdapter"

    private val inflater: LayoutInflater = LayoutInflater.from(fragContext.context)
    private var itemList: MutableList<DraftFax> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView: View = inflater.inflate(R.layout.draft_rc_view_item, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item: DraftFax = itemList[position]
        // The fragment must implement OnItemClickListener, or this cast throws ClassCastException
        // on the first bind.
        holder.bind(item, fragContext as OnItemClickListener)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textItemView1: TextView = itemView.findViewById(R.id.draft_text_line_1)
        val textItemView2: TextView = itemView.findViewById(R.id.draft_text_line_2)
        val textItemView3: TextView = itemView.findViewById(R.id.draft_text_line_3)
        val deleteImageView: ImageView = itemView.findViewById(R.id.icon_draft_delete)

        fun bind(item: DraftFax, clickListener: OnItemClickListener) {
            textItemView1.text = item.phoneNumber
            // Line 2 is cleared first, so a draft with no files shows no count on a recycled view.
            textItemView2.text = ""
            item.files?.let {
                if (it.isNotEmpty()) {
                    // files holds a JSON array string, so ["a.pdf","b.pdf"] shows "2 Files"; a
                    // string that is not a JSON array throws JSONException here.
                    val files = JSONArray(it)
                    textItemView2.text = "${files.length()} Files"
                }
            }
            // A new formatter is built per bind, giving minute precision in the default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
            textItemView3.text = sdf.format(item.dateUpdated)
            itemView.setOnClickListener {
                clickListener.onItemClicked(item, "itemView")
            }
            deleteImageView.setOnClickListener {
                clickListener.onItemClicked(item, "remove")
            }
        }
    }

    override fun getItemCount(): Int = itemList.size
    internal fun setItemList(itemList: MutableList<DraftFax>) {
        // The list is kept by reference, not copied, so removeItem also removes from the caller's
        // list.
        this.itemList = itemList
        notifyDataSetChanged()
    }

    internal fun removeItem(itemId: String) {
        val itemPos = getItemPositionByKey(itemId)
        if (itemPos != -1) {
            itemList.removeAt(itemPos)
            notifyDataSetChanged()
        }
    }

    /**
     * Scans in order and matches ids ignoring case, returning the first match's index, or -1 when
     * there is no match or the list is empty.
     */
    fun getItemPositionByKey(itemId: String): Int {
        var retPos = -1
        var pos = 0
        for (it in itemList) {
            if (it.id.equals(itemId, ignoreCase = true)) {
                retPos = pos
                break
            }
            ++pos
        }
        return retPos
    }
}
