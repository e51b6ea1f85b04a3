/*
 * Shows fax log entries as RecyclerView rows and connects them to a selection tracker keyed by the
 * entry id string. InboxFragment supplies the inflater context and must implement
 * OnItemClickListener, because onBindViewHolder casts it; each bound row reports row and star taps
 * to it. The fragment hands over a whole list through setFaxLogs, then patches single entries by
 * id through updateReadStatus, updateStarStatus and removeItem. Each of these finds the position
 * with a case-insensitive scan of ids. StringItemKeyProvider and StringItemDetailsLookup read the
 * adapter's current list, so the selection library can map ids to positions and touches to rows.
 */
package com.zalveto.app.ui.nav.ui.tab.inbox

import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R
import com.zalveto.app.data.vo.FaxLogVO
import java.text.SimpleDateFormat

class InboxLogListAdapter(val fragContext: InboxFragment) :
    RecyclerView.Adapter<InboxLogListAdapter.ItemViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(fragContext.context)
    /**
     * Starts empty and is swapped whole by setFaxLogs; the update methods change entries in place.
     */
    private var itemList: List<FaxLogVO> = ArrayList()
    private var mSelectionTracker: SelectionTracker<String>? = null

    fun setSelectionTracker(selectionTracker: SelectionTracker<String>?) {
        mSelectionTracker = selectionTracker
    }

    /**
     * Scans in order and returns the index of the first id equal to the key ignoring case, or -1
     * when none matches; for example, ids "a1","B2" and key "b2" give 1.
     */
    fun getItemPossitionByKey(faxLogId: String): Int {
        var i = 0
        for (vo: FaxLogVO in itemList) {
            if (vo.id.equals(faxLogId, true)) {
                return i
            }
            i++
        }
        return -1
    }

    fun updateReadStatus(faxLogId: String) {
        val position = getItemPossitionByKey(faxLogId)
        if (position != -1) {
            // Sets the field on the shared FaxLogVO itself, then rebinds only that row, so the
            // new-fax icon hides because read is no longer 0.
            itemList[position].read  = 1
            notifyItemChanged(position)
        }
    }

    fun updateStarStatus(faxLogId: String, starValue: Int) {
        val position = getItemPossitionByKey(faxLogId)
        if (position != -1) {
            // Only a value of 1 draws the filled star on rebind; any other value shows the empty
            // one.
            itemList[position].star  = starValue
            notifyItemChanged(position)
        }
    }

    fun removeItem(faxLogId: String) {
        val position = getItemPossitionByKey(faxLogId)
        if (position != -1) {
            (itemList as MutableList).removeAt(position)
            // Every row is rebound rather than just the removed position being announced.
            notifyDataSetChanged()
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = inflater.inflate(R.layout.inbox_rc_view_item, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val faxLog: FaxLogVO = itemList[position]
        // The cast throws ClassCastException unless the fragment implements OnItemClickListener.
        holder.bind(faxLog, fragContext as OnItemClickListener)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val faxLogTextItemView1: TextView = itemView.findViewById(R.id.from)
        val faxLogTextItemView2: TextView = itemView.findViewById(R.id.txt_primary)
        val faxLogTextItemView4: TextView = itemView.findViewById(R.id.timestamp)
        val faxLogTextItemView5: TextView = itemView.findViewById(R.id.pageCount)
        val newImageView: ImageView = itemView.findViewById(R.id.newFaxLog)
        val starImageView: ImageView = itemView.findViewById(R.id.icon_star)
        val mainVL: LinearLayout = itemView.findViewById(R.id.inboxMainVL)
        val cardViewVL: CardView = itemView.findViewById(R.id.cardViewInbox)

        /**
         * Reads adapterPosition at call time, and gives null while that position is unknown (a
         * layout pending after a data set change).
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<String>? =
            if (adapterPosition == RecyclerView.NO_POSITION) null
            else StringItemDetails(adapterPosition, itemList[adapterPosition].id)

        fun bind(item: FaxLogVO, clickListener: OnItemClickListener) {
            // Items still being sent or received get no click listeners
            var showHideStatus = true
            // A null or empty contact name puts the formatted number on the top line and hides the
            // second line; otherwise the name goes on top and the number below.
            if (item.contactName == null || item.contactName!!.length <= 0) {
                val phone = applyPhoneFormat(item.phoneFrom)
                faxLogTextItemView1.text = phone
                faxLogTextItemView2.visibility = View.GONE
            } else {
                val phone = applyPhoneFormat(item.phoneFrom)
                faxLogTextItemView1.text = item.contactName
                faxLogTextItemView2.text = phone
                faxLogTextItemView2.visibility = View.VISIBLE
            }

            // Only read == 0 counts as unread; any other value hides the new marker.
            if (item.read == 0) {
                newImageView.visibility = View.VISIBLE
            } else {
                newImageView.visibility = View.GONE
            }

            if (item.star == 1) {
                starImageView.setImageResource(R.drawable.star)
            } else {
                starImageView.setImageResource(R.drawable.nostar)
            }

            // A count of "3" shows "3 Page"; a null or blank count shows "0 Page".
            if (item.pageCount != null && item.pageCount!!.trim() != "") {
                faxLogTextItemView5.text = item.pageCount + " Page"
            } else {
                faxLogTextItemView5.text = "0 Page"
            }

            // The status is matched ignoring case and replaces the page-count text just set above.
            if ("Sending".equals(item.status, true)) {
                faxLogTextItemView5.text = "Sending..."
                showHideStatus = false
            } else if ("Receiving".equals(item.status, true)) {
                faxLogTextItemView5.text = "Receiving..."
                showHideStatus = false
            }


            // Uses the device's default locale and time zone, so the same dateCreated can display
            // differently across devices.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val currentDate = sdf.format(item.dateCreated)
            faxLogTextItemView4.text = currentDate


            // A recycled holder keeps listeners from its previous item, so a Sending or Receiving
            // row clears them.
            if (showHideStatus == true) {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The listener receives the bound item object with the tag "itemView" for
                        // row taps and "star" for star taps.
                        clickListener.onItemClicked(item, "itemView")
                    }
                })

                starImageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        clickListener.onItemClicked(item, "star")
                    }
                })
            } else {
                itemView.setOnClickListener(null)
                starImageView.setOnClickListener(null)
            }
        }
    }

    /**
     * Converts between positions and ids through the adapter's live list, so keys follow the data
     * after setFaxLogs or removeItem; getKey with a position outside the list throws.
     */
    class StringItemKeyProvider(scope: Int, var adapter: InboxLogListAdapter) :
        ItemKeyProvider<String>(scope) {
        override fun getKey(position: Int): String = adapter.itemList[position].id

        override fun getPosition(key: String): Int {
            // Uses the same case-insensitive first-match rule as getItemPossitionByKey.
            var i = 0
            for (vo: FaxLogVO in adapter.itemList) {
                if (vo.id.equals(key, true)) {
                    return i
                }
                i++
            }
            // A key that has left the list has no position.
            return RecyclerView.NO_POSITION
        }
    }

    /**
     * Gives the selection library the row under a touch, or null when the point hits no child or a
     * holder of another type.
     */
    class StringItemDetailsLookup(var recyclerView: RecyclerView) :
        ItemDetailsLookup<String>() {
        override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
            val view = recyclerView.findChildViewUnder(e.x, e.y)
            return if (view != null) {
                val viewHolder = recyclerView.getChildViewHolder(view)
                if (viewHolder is ItemViewHolder) {
                    viewHolder.getItemDetails()
                } else null
            } else null
        }
    }

    /**
     * Holds the position and key captured when the holder built it; later list changes do not
     * update them.
     */
    class StringItemDetails(var positionParam: Int, var itemParam: String) :
        ItemDetailsLookup.ItemDetails<String>() {
        override fun getPosition(): Int {
            return positionParam
        }

        override fun getSelectionKey(): String? {
            return itemParam
        }
    }

    /**
     * Every row is rebound; later id-based updates search this new list.
     */
    internal fun setFaxLogs(faxLogs: List<FaxLogVO>) {
        this.itemList = faxLogs
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Has no bounds check, so the position must be below getItemCount.
     */
    fun getItemWithPosition(position: Int): FaxLogVO {
        return itemList[position]
    }

    /**
     * Formats with the US region; a null input comes back as null. When the formatter returns
     * null, or a result of four characters or fewer, the raw input is returned unchanged.
     */
    fun applyPhoneFormat(number: String?): String? {
        if (number == null) {
            return number
        }
        val phone = PhoneNumberUtils.formatNumber(number, "US")
        if (phone == null) {
            return number
        }
        if (phone.length <= 4) {
            return number
        }
        return phone
    }
}
