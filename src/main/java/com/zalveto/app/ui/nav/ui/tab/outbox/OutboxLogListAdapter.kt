/*
 * Shows a list of FaxLogVO rows in the outbox RecyclerView and connects them to the
 * recyclerview-selection library using each log's string id as its key. setFaxLogs replaces the
 * whole list. The update methods find one row by id, ignoring case, change that object in place
 * and redraw only its position. ItemViewHolder.bind fills in the text, the star and progress views
 * and the click listeners according to the log's status. Taps are sent to the fragment, which is
 * cast to OnItemClickListener. StringItemKeyProvider and StringItemDetailsLookup convert between
 * positions, ids and touch points for a SelectionTracker.
 */
package com.zalveto.app.ui.nav.ui.tab.outbox

import android.content.res.Resources
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView

import com.zalveto.app.R
import com.zalveto.app.data.vo.FaxLogVO

import java.text.SimpleDateFormat

class OutboxLogListAdapter
/**
 * fragContext has to implement OnItemClickListener, because onBindViewHolder casts it to that
 * type, and the cast throws ClassCastException if it does not.
 */
internal constructor(val fragContext: OutboxFragment) : RecyclerView.Adapter<OutboxLogListAdapter.ItemViewHolder>() {

    class StringItemDetailsLookup(var recyclerView: RecyclerView) :
                ItemDetailsLookup<String>() {
                    override fun getItemDetails(event: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
                        // Finds the child view under the touch point. If there is no child there,
                        // or its holder is not an ItemViewHolder, the method returns null, and the
                        // touch is not tied to any item.
                        val view = recyclerView.findChildViewUnder(event.x, event.y)
                        if (view != null) {
                            val viewHolder = recyclerView.getChildViewHolder(view)
                            if (viewHolder is OutboxLogListAdapter.ItemViewHolder) {
                                return viewHolder.getItemDetails()
                            }
                        }
                        return null
                    }
                }

    // Holds the position and key taken at the moment of the touch. These values do not change if
    // the list changes later.
    class StringItemDetails(var positionParam: Int, var itemParam: String) :
        ItemDetailsLookup.ItemDetails<String>() {
        override fun getPosition(): Int {
            return positionParam
        }

        override fun getSelectionKey(): String {
            return itemParam
        }
    }

    private val inflater: LayoutInflater
    // Holds the list given to setFaxLogs. The update methods change its elements in place and do
    // not replace the list.
    private var itemList = emptyList<FaxLogVO>() // Cached copy of FaxLogVOs
    private var mSelectionTracker: SelectionTracker<String>? = null

    fun setSelectionTracker(mSelectionTracker: SelectionTracker<String>?) {
        this.mSelectionTracker = mSelectionTracker
    }

    init {
        inflater = LayoutInflater.from(fragContext.context)
    }

    // A null number gives an empty string. A blank countryIso is replaced by the system locale's
    // country. On API N and above this is the first locale in the list. For example, an en_GB
    // device gives "GB". Below LOLLIPOP the one-argument formatNumber is used, and it takes no
    // region.
    fun formatNumberCompat(rawPhone: String?, countryIso: String = ""): String {
        if (rawPhone == null) {
            return ""
        }
        var iso = countryIso
        if (iso.isBlank()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                iso = Resources.getSystem().configuration.locales.get(0).country
            } else {
                iso = Resources.getSystem().configuration.locale.country
            }
        }
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PhoneNumberUtils.formatNumber(rawPhone)
        } else {
            PhoneNumberUtils.formatNumber(rawPhone, iso)
        }
    }

    // Scans the list in order and compares ids ignoring case, so with duplicate ids the first one
    // wins. Returns -1 when no id matches. The callers below check for this value.
    fun getItemPossitionByKey(faxLogId: String): Int {
        itemList.forEachIndexed { index, faxLogVO ->
            if (faxLogVO.id.equals(faxLogId, true)) {
                return index
            }
        }
        return -1
    }

    // Sets read to 1 on the stored object and redraws only that row. An id that is not found is
    // ignored.
    fun updateReadStatus(faxLogId: String) {
        val possition = getItemPossitionByKey(faxLogId)
        if (possition != -1) {
            itemList[possition].read = 1
            notifyItemChanged(possition)
        }
    }

    fun updateStarStatus(faxLogId: String, starValue: Int) {
        val possition = getItemPossitionByKey(faxLogId)
        if (possition != -1) {
            itemList[possition].star = starValue
            notifyItemChanged(possition)
        }
    }
    // Also forces pageCount to "1". A row with status "Sent" therefore shows "1 Page". The status
    // branches in bind replace that text, for example with "Failed" for SendingFailed.
    fun updateFaxSentStatus(faxLogId: String, status: String) {
        val possition = getItemPossitionByKey(faxLogId)
        if (possition != -1) {
            itemList[possition].status = status
            itemList[possition].pageCount = "1"
            notifyItemChanged(possition)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = inflater.inflate(R.layout.outbox_rc_view_item, parent, false)
        return ItemViewHolder(itemView)
    }
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val current = itemList[position]
        // The cast is made on every bind. The holder then captures this item in its click lambdas.
        holder.bind(current, fragContext as OnItemClickListener)
    }

    internal fun setFaxLogs(faxLogs: List<FaxLogVO>) {
        itemList = faxLogs
        // Redraws every row, because the adapter does not report which rows changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    fun getItemWithPosition(position: Int): FaxLogVO {
        return itemList[position]
    }

    // Always formats with the "US" region, whatever the device locale is. If formatting returns
    // null, or a result of four characters or fewer, the raw input is returned instead. For
    // example, "911" is returned as passed.
    fun applyPhoneFormat(number: String?): String? {
        if (number == null)
            return number
        var formatedNumber = PhoneNumberUtils.formatNumber(number, "US")
        if (formatedNumber == null)
            return number
        else
            if (formatedNumber.length <= 4) {
                return number
            }
        return formatedNumber
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val faxLogTextItemView1: TextView = itemView.findViewById(R.id.from)
        val faxLogTextItemView2: TextView = itemView.findViewById(R.id.txt_primary)
        val faxLogTextItemView4: TextView = itemView.findViewById(R.id.timestamp)
        val faxLogTextItemView5: TextView = itemView.findViewById(R.id.pageCount)
        val mainVL: LinearLayout = itemView.findViewById(R.id.outboxMainVL)
        val starImageView: ImageView = itemView.findViewById(R.id.icon_star)
        val sendingProgress: ProgressBar = itemView.findViewById(R.id.fax_fag_out_sending_loading)
        /**
         * Called only through the lookup for a child view under a touch; null while adapterPosition
         * is unknown (a layout pending after setFaxLogs), so that touch selects nothing.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<String>? =
            if (adapterPosition == RecyclerView.NO_POSITION) null
            else StringItemDetails(adapterPosition, itemList.get(adapterPosition).id)

        /**
         * isValid becomes false only for in-progress statuses. It decides below whether taps are
         * wired up.
         */
        fun bind(item: FaxLogVO, clickListener: OnItemClickListener) {
            var isValid = true
            val contactName = item.contactName
            // When there is a contact name, the name goes on the top line and the formatted number
            // on the line below. Otherwise the number goes on the top line and the second line is
            // hidden.
            if (contactName != null && contactName.length > 0) {
                faxLogTextItemView1.setText(item.contactName)
                faxLogTextItemView2.setText(applyPhoneFormat(item.phoneTo))
                faxLogTextItemView2.visibility = View.VISIBLE
            } else {
                faxLogTextItemView1.setText(applyPhoneFormat(item.phoneTo))
                faxLogTextItemView2.visibility = View.GONE
            }
            // Only a star value of 1 shows the filled star. Any other value, including 0, shows
            // the empty one. Setting the icon on every bind also clears a failure icon left by a
            // recycled holder.
            if(item.star == 1){
                starImageView.setImageResource(R.drawable.star);
            }
            else{
                starImageView.setImageResource(R.drawable.nostar);
            }
            val pgCount =  item.pageCount

            // A null or blank pageCount shows "0 Page", and "3" shows "3 Page". Any of the status
            // branches below may overwrite this text.
            if( pgCount == null || pgCount.trim().length == 0) {
                faxLogTextItemView5.setText("0 Page")
            }
            else {
                faxLogTextItemView5.setText(pgCount + " Page")
            }

            // Status checks ignore case. A null status matches none of them and falls to the last
            // branch.
            if("Sending".equals(item.status, true)){
                isValid = false
                faxLogTextItemView5.setText("Sending...")
                starImageView.visibility = View.GONE
                sendingProgress.visibility = View.VISIBLE
            }
            else if("Receiving".equals(item.status, true)){
                isValid = false
                faxLogTextItemView5.setText("Receiving...")
                starImageView.visibility = View.GONE
                sendingProgress.visibility = View.VISIBLE
            }
           else if("Busy".equals(item.status, true)){
                faxLogTextItemView5.setText("Busy...")
                starImageView.visibility = View.GONE
                sendingProgress.visibility = View.GONE
            } else if("SendingFailed".equals(item.status, true)){
                // Replaces the star icon with the failure icon. A tap on it is still reported with
                // the label "star".
                starImageView.setImageResource(R.drawable.ic_fax_failed);
                faxLogTextItemView5.setText("Failed");
                starImageView.visibility = View.VISIBLE;
                sendingProgress.visibility = View.GONE
            } else {
                // Recycled holders may still carry the in-progress state
                starImageView.visibility = View.VISIBLE
                sendingProgress.visibility = View.GONE
            }

            // A new formatter is built on every bind, using the default locale and time zone.
            // format accepts a Date or a Number of epoch milliseconds, and any other type throws
            // IllegalArgumentException.
            val datFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val timeAgo : String = datFormat.format(item.dateCreated)
            faxLogTextItemView4.setText(timeAgo)
            // In-progress rows (Sending, Receiving) clear the listeners a recycled holder kept for
            // its previous item, so their taps do nothing.
            if(isValid) {
                // The labels "itemView" and "star" tell the listener which view was tapped.
                itemView.setOnClickListener { clickListener.onItemClicked(item, "itemView") }
                starImageView.setOnClickListener { clickListener.onItemClicked(item, "star") }
            } else {
                itemView.setOnClickListener(null)
                starImageView.setOnClickListener(null)
            }
        }
    }

    class StringItemKeyProvider(scope: Int, var adapter: OutboxLogListAdapter) :
        ItemKeyProvider<String>(scope) {
        override fun getKey(position: Int): String {
            // A position outside the current list throws IndexOutOfBoundsException.
            return adapter.itemList.get(position).id
        }

        /**
         * Id match ignores case. An unknown key maps to RecyclerView.NO_POSITION.
         */
        override fun getPosition(key: String): Int {
            // A linear scan, so with duplicate ids the key resolves to the first row, the same way
            // getItemPossitionByKey does.
            adapter.itemList.forEachIndexed { index, faxLogVO ->
                if(faxLogVO.id.equals(key, true)) {
                    return index
                };
            }
            return RecyclerView.NO_POSITION
        }
    }

}
