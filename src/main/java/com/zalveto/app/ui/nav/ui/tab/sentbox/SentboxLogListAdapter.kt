/*
 * Holds the sent fax logs shown by SentboxFragment and binds each FaxLogVO to a row with a name or
 * formatted number, a star icon, status or folder text, and the creation time. setFaxLogs replaces
 * the whole list from the fragment's observer. updateReadStatus, updateStarStatus and removeItem
 * each edit a single entry found by id through getItemPossitionByKey. Clicks on a row or on its
 * star are passed to the fragment through OnItemClickListener with the component "itemView" or
 * "star".
 */
package com.zalveto.app.ui.nav.ui.tab.sentbox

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

//This is the adapter which displays the sent fax log items.
class SentboxLogListAdapter(val fragContext: SentboxFragment)
    : RecyclerView.Adapter<SentboxLogListAdapter.ItemViewHolder>() {
    /**
     * The inflater is created at construction from the fragment's context, so the adapter must be
     * built while the fragment is attached.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(fragContext.context)
    private var itemList = mutableListOf<FaxLogVO>()

    /**
     * Scans the list in order, compares ids ignoring case and returns the first matching index, or
     * -1. For example, ids [a, b, c] and the key "B" give 1.
     */
    fun getItemPossitionByKey(faxLogId: String) : Int{
        var current = 0
        itemList.forEach(){
            if(it.id.equals(faxLogId, true))
                return current
            current++
        }
        return -1
    }

    fun updateReadStatus(faxLogId: String){
        val current = getItemPossitionByKey(faxLogId)
        if(current != -1){
            // Edits the object in place and redraws only that row.
            itemList[current].read = 1
            notifyItemChanged(current)
        }
    }

    fun updateStarStatus(faxLogId: String, starValue: Int){
        val current = getItemPossitionByKey(faxLogId)
        if(current != -1){
            itemList[current].star = starValue
            notifyItemChanged(current)
        }
    }

    fun removeItem(faxLogId: String){
        val current = getItemPossitionByKey(faxLogId)
        if(current != -1){
            itemList.removeAt(current)
            // After the removal the whole list is redrawn, not just the removed position.
            notifyDataSetChanged()
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val faxLogTextItemView1: TextView = itemView.findViewById(R.id.from)
        val faxLogTextItemView2: TextView = itemView.findViewById(R.id.txt_primary)

        val faxLogTextItemView5: TextView = itemView.findViewById(R.id.pageCount)

        val starImageView: ImageView = itemView.findViewById(R.id.icon_star)
        val newImageView: ImageView = itemView.findViewById(R.id.newFaxLog)

        val faxLogTextItemView4: TextView = itemView.findViewById(R.id.timestamp)

        fun bind(item: FaxLogVO, clickListener: OnItemClickListener) {

            // With a non-empty contact name, the name goes on the first line and the formatted
            // number on the second. Otherwise the number takes the first line and the second line
            // is hidden.
            if(item.contactName != null && item.contactName!!.length > 0){
                val phoneNumber = applyPhoneFormat(item.phoneFrom)
                faxLogTextItemView1.text = item.contactName
                faxLogTextItemView2.visibility = View.VISIBLE
                faxLogTextItemView2.text = phoneNumber
            }else{
                val phoneNumber = applyPhoneFormat(item.phoneFrom)
                faxLogTextItemView1.text = phoneNumber
                faxLogTextItemView2.visibility = View.GONE
            }


            if(item.star == 1){
                starImageView.setImageResource(R.drawable.star)
            }else{
                starImageView.setImageResource(R.drawable.nostar)
            }

            newImageView.visibility = View.GONE

            // The folder is the default text. Only the three listed statuses overwrite it, so a
            // null or unknown status keeps the folder text.
            faxLogTextItemView5.setText(item.folder)

            // Items still being sent or received do not react to clicks.
            var validStatus = true

            // Lowercasing the status lets "SENT" or "Sent" match as well.
            when(item.status?.toLowerCase()){
                "sent" -> {
                    faxLogTextItemView5.text = "Sent"
                }
                "receiving" -> {
                    faxLogTextItemView5.text = "Receiving..."
                    validStatus = false
                }
                "sending" -> {
                    faxLogTextItemView5.text = "Sending..."
                    validStatus = false
                }
            }

            // Uses the device's default locale and time zone, with precision down to the minute.
            val pattern = "yyyy-MM-dd HH:mm"
            val simpleDateFormat = SimpleDateFormat(pattern)
            val faxDate = simpleDateFormat.format(item.dateCreated)

            faxLogTextItemView4.text = faxDate

            // Listeners are set only for clickable rows and cleared for the others, so a recycled
            // view keeps no older row's listeners.
            if(validStatus == true){
                itemView.setOnClickListener {
                    clickListener.onItemClicked( item ,"itemView")
                }
                starImageView.setOnClickListener {
                    clickListener.onItemClicked(item, "star")
                }
            }else{
                itemView.setOnClickListener(null)
                starImageView.setOnClickListener(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = inflater.inflate(R.layout.sentbox_rc_view_item, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val current = itemList[position]
        // The fragment given at construction is the click listener for every row.
        holder.bind(current, fragContext)
    }

    internal fun setFaxLogs(faxLogs: MutableList<FaxLogVO>) {
        this.itemList = faxLogs
        notifyDataSetChanged()
    }

    override fun getItemCount() = itemList.size

    /**
     * Indexes the list directly, so an out-of-range position throws.
     */
    fun getItemWithPosition(position: Int): FaxLogVO{
        return itemList[position]
    }

    /**
     * Formats the number for the US region. A null input is returned as null, and the raw input is
     * returned when the formatter gives null or a result of 4 characters or fewer, for example a
     * 3-character result.
     */
    fun applyPhoneFormat(number: String?): String? {
        if(number == null) return number
        val text = PhoneNumberUtils.formatNumber(number, "US")
        if(text == null) return number
        if(text.length <= 4) return number
        return text
    }
}
