/*
 * Binds a list of faxes to the trash rows and keeps that list in step with actions taken on it.
 * Rows are found by fax id through a case-insensitive linear search, which the read, star and
 * remove updates use before they touch the list. Each bound row forwards clicks to the fragment
 * with a part name ("itemView", "restore" or "permanentDelete"), unless the fax is still sending
 * or receiving. The list given to setFaxLogs is held and changed in place, not copied.
 */
package com.zalveto.app.ui.nav.ui.tab.trash

import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalveto.app.R
import com.zalveto.app.data.vo.FaxLogVO

import java.text.SimpleDateFormat

class TrashListAdpter(fragContext: TrashFragment) :
    RecyclerView.Adapter<TrashListAdpter.ItemViewHolder>() {
    val TAG = "TrashListAdpter"
    /**
     * Also the click listener handed to every bound row.
     */
    val fragContext: TrashFragment
    /**
     * Created once from the fragment's context at construction, so the fragment must be attached
     * when the adapter is built.
     */
    private val inflater: LayoutInflater
    private var itemList: MutableList<FaxLogVO> = mutableListOf()

    /**
     * Returns the first index whose id matches ignoring case, or -1 when none does, including for
     * an empty list. Each call scans from the start, so its cost grows with the list size.
     */
    fun getItemPossitionByKey(faxLogId: String): Int {
        for (i in 0 until itemList.size) {
            if (itemList.get(i).id.equals(faxLogId, true)) {
                return i
            }
        }
        return -1
    }

    /**
     * Changes the item in place and redraws only that row; an unknown id is ignored.
     */
    fun updateReadStatus(faxLogId: String) {
        val possition = getItemPossitionByKey(faxLogId)
        if (possition != -1) {
            itemList.get(possition).read = 1
            notifyItemChanged(possition)
        }
    }

    /**
     * Same lookup and single-row redraw as updateReadStatus, storing the given star value.
     */
    fun updateStarStatus(faxLogId: String, starValue: Int) {
        val possition = getItemPossitionByKey(faxLogId)
        if (possition != -1) {
            itemList.get(possition).star = starValue
            notifyItemChanged(possition)
        }
    }

    /**
     * After a removal every later row shifts up by one; notifyDataSetChanged rebinds all rows
     * rather than just the removed position.
     */
    fun removeItem(faxLogId: String) {
        val possition = getItemPossitionByKey(faxLogId)
        if (possition != -1) {
            itemList.removeAt(possition)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = inflater.inflate(R.layout.trashbox_rc_view_item, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val current = itemList[position]
        holder.bind(current, fragContext)
    }

    /**
     * Keeps the caller's list object itself, so removeItem later changes that same list.
     */
    internal fun setFaxLogs(faxLogs: MutableList<FaxLogVO>) {
        itemList = faxLogs
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * No bounds check: a position outside 0 until itemCount throws.
     */
    fun getItemWithPosition(position: Int): FaxLogVO {
        return itemList[position]
    }

    /**
     * Returns null for null input. Returns the original string when formatting with US rules gives
     * null or a result of four characters or fewer. Otherwise returns the formatted string.
     */
    fun applyPhoneFormat(number: String?): String? {
        if (number == null) {
            return number
        }
        val phoneFormatted = PhoneNumberUtils.formatNumber(number, "US")
        if (phoneFormatted == null) {
            return number
        }
        return if (phoneFormatted.length <= 4) {
            number
        } else phoneFormatted
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val faxLogTextItemView1: TextView
        val faxLogTextItemView2: TextView
        val faxLogTextItemView4: TextView
        val faxLogTextItemView5: TextView
        val newImageView: ImageView
        val restoreImageView: ImageView
        val permanentDeleteImageView: ImageView

        /**
         * With a non-empty contact name, the name goes on the first line and the formatted sender
         * number on the second. Otherwise the number takes the first line and the second line is
         * hidden.
         */
        fun bind(item: FaxLogVO, clickListener: OnItemClickListener) {
            var showContextMenu = true
            val contactName = item.contactName
            if (contactName != null && contactName.length > 0) {
                val phoneNo: String? = applyPhoneFormat(item.phoneFrom)
                faxLogTextItemView1.setText(item.contactName)
                faxLogTextItemView2.visibility = View.VISIBLE
                faxLogTextItemView2.setText(phoneNo)
            } else {
                val phoneNo: String? = applyPhoneFormat(item.phoneFrom)
                faxLogTextItemView1.setText(phoneNo)
                faxLogTextItemView2.visibility = View.GONE
            }
            // The new badge shows only when read is exactly 0; any other value hides it.
            if (item.read == 0) {
                newImageView.visibility = View.VISIBLE
            } else {
                newImageView.visibility = View.GONE
            }
            // The folder name is the default for this field. A status of Sending or Receiving,
            // ignoring case, replaces it and turns off clicks for the row.
            faxLogTextItemView5.setText(item.folder)
            if ("Sending".equals(item.status, true)) {
                faxLogTextItemView5.setText("Sending...")
                showContextMenu = false
            } else if ("Receiving".equals(item.status, true)) {
                faxLogTextItemView5.setText("Receiving...")
                showContextMenu = false
            }
            // Minute precision on a 24-hour clock; a new formatter is made on each bind.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
            faxLogTextItemView4.setText(formatter.format(item.dateCreated))
            // Because holders are recycled, a row with showContextMenu false clears the listeners
            // set when the holder last showed another fax.
            if (showContextMenu) {
                // Each listener captures this bind's item, so a recycled holder reports the fax it
                // shows now.
                itemView.setOnClickListener(View.OnClickListener {
                    clickListener.onItemClicked(
                        item,
                        "itemView"
                    )
                })
                restoreImageView.setOnClickListener(View.OnClickListener {
                    clickListener.onItemClicked(
                        item,
                        "restore"
                    )
                })
                permanentDeleteImageView.setOnClickListener(View.OnClickListener {
                    clickListener.onItemClicked(
                        item,
                        "permanentDelete"
                    )
                })
            } else {
                itemView.setOnClickListener(null)
                restoreImageView.setOnClickListener(null)
                permanentDeleteImageView.setOnClickListener(null)
            }
        }

        /**
         * Views are looked up once per holder, not on every bind.
         */
        init {
            faxLogTextItemView1 = itemView.findViewById(R.id.from)
            faxLogTextItemView2 = itemView.findViewById(R.id.txt_primary)
            faxLogTextItemView4 = itemView.findViewById(R.id.timestamp)
            faxLogTextItemView5 = itemView.findViewById(R.id.pageCount)
            newImageView = itemView.findViewById(R.id.newFaxLog)
            restoreImageView = itemView.findViewById(R.id.icon_restore)
            permanentDeleteImageView = itemView.findViewById(R.id.icon_permanent_delete)
        }
    }

    init {
        inflater = LayoutInflater.from(fragContext.getContext())
        this.fragContext = fragContext
    }
}
