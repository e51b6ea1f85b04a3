/*
 * Holds the fragment's current fax log list and binds each entry to a starbox row. The fragment
 * replaces the whole list with setFaxLogs and edits it in place through the id-based helpers. Each
 * helper finds the row with getItemPossitionByKey and skips ids that aren't present. Every bound
 * row reports clicks to the fragment as its OnItemClickListener, tagged "itemView" or "star".
 */
package com.zalveto.app.ui.nav.ui.tab.starbox

import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalveto.app.R
import com.zalveto.app.data.vo.FaxLogVO

import java.text.SimpleDateFormat

class StarboxListAdapter(val fragContext: StarboxFragment) : RecyclerView.Adapter<StarboxListAdapter.ItemViewHolder>() {

    // Member variables for this class
    private var itemList: MutableList<FaxLogVO> = ArrayList()
    /**
     * Built from the fragment's context when the adapter is created, so the adapter must be
     * constructed while the fragment is attached, as it is in onCreateView.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(fragContext.context)

    /**
     * Linear scan comparing ids case-insensitively; with ids ["a1", "B2"] the key "b2" yields 1,
     * and a missing key yields -1.
     */
    fun getItemPossitionByKey(faxLogId: String): Int{
        var idx = 0
        for (fLog in itemList){
            if(fLog.id.equals(faxLogId, true)){
                return idx
            }
            idx++
        }
        // Invalid
        return -1
    }

    fun updateReadStatus(faxLogId: String){
        val idx = getItemPossitionByKey(faxLogId)
        if(idx != -1) {
            // Sets read on the FaxLogVO object itself, so any other list holding the same object
            // sees the change too.
            itemList[idx].read = 1
            notifyItemChanged(idx)
        }
    }

    /**
     * Uses the same lookup as updateReadStatus, and only the changed row is redrawn.
     */
    fun updateStarStatus(faxLogId: String, starValue: Int){
        val idx = getItemPossitionByKey(faxLogId)
        if(idx != -1){
            itemList[idx].star = starValue
            notifyItemChanged(idx)
        }
    }

    fun removeItem(faxLogId: String){
        val idx = getItemPossitionByKey(faxLogId)
        if(idx != -1) {
            itemList.removeAt(idx)
            notifyDataSetChanged()
        }
    }

    /**
     * Stores the given list itself rather than a copy, so later removals also change the caller's
     * list.
     */
    internal  fun setFaxLogs(faxLogs: MutableList<FaxLogVO>){
        itemList = faxLogs
        notifyDataSetChanged()
    }


    /**
     * Inner class to describe an item view.
     */
    inner class ItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val faxLogTextItemView1: TextView = itemView.findViewById(R.id.from)
        val faxLogTextItemView2: TextView = itemView.findViewById(R.id.txt_primary)
        val faxLogTextItemView4: TextView = itemView.findViewById(R.id.timestamp)
        val faxLogTextItemView5: TextView = itemView.findViewById(R.id.pageCount)
        val newImageView: ImageView = itemView.findViewById<ImageView>(R.id.newFaxLog)
        val starImageView: ImageView = itemView.findViewById<ImageView>(R.id.icon_star)

        /**
         * Sets one row's primary and secondary text, unread badge, star icon, status line, date
         * and click handlers from the item's fields.
         */
        fun bind(item: FaxLogVO, clickListener: OnItemClickListener) {
            val tel: String?;
            // With a contact name, the name leads and the formatted number sits beneath it;
            // otherwise the number leads and the second line is hidden.
            if(null != item.contactName && item.contactName!!.isNotEmpty()){
                tel = applyPhoneFormat(item.phoneFrom)
                faxLogTextItemView1.text = item.contactName
                faxLogTextItemView2.visibility = View.VISIBLE
                faxLogTextItemView2.text = tel
            }else{
                tel = applyPhoneFormat(item.phoneFrom)
                Log.d("CUSTOM_TAG", "Setting $tel")
                faxLogTextItemView1.text = tel
                faxLogTextItemView2.visibility = View.GONE
            }
            // A read value of 0 means unread; a star value of 1 shows the filled star, and any
            // other value shows the empty one.
            if(item.read == 0){
                newImageView.setVisibility(View.VISIBLE)
            }else{
                newImageView.setVisibility(View.GONE)
            }
            if(item.star == 1){
                starImageView.setImageResource(R.drawable.star)
            }else{
                starImageView.setImageResource(R.drawable.nostar)
            }
            // This line shows the folder unless the status is Sending or Receiving in any case,
            // which replaces the text and turns off clicks for that row.
            faxLogTextItemView5.text = item.folder
            var useSharedListener = true
            if("Sending".equals(item.status, true)){
                faxLogTextItemView5.text = "Sending..."
                useSharedListener = false
            }else if("Receiving".equals(item.status, true)){
                faxLogTextItemView5.text = "Receiving..."
                useSharedListener = false
            }
            val pattern = "yyyy-MM-dd HH:mm"
            val simpleDateFormat = SimpleDateFormat(pattern)
            // Minute precision in the default locale and time zone, with a new formatter made on
            // each bind.
            faxLogTextItemView4.text = simpleDateFormat.format(item.dateCreated)

            // Recycled holders keep listeners from an earlier bind, so an in-progress row clears
            // them.
            if(useSharedListener) {
                itemView.setOnClickListener {
                    clickListener.onItemClicked(item, "itemView")
                }

                starImageView.setOnClickListener {
                    clickListener.onItemClicked(item, "star")
                }
            } else {
                itemView.setOnClickListener(null)
                starImageView.setOnClickListener(null)
            }
        }
    }
    /**
     * onCreateViewHolder: Inflates a new list item view and wraps it
     * in a view holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val mItemView = inflater.inflate(R.layout.starbox_rc_view_item,
            parent, false)
        return ItemViewHolder(mItemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The fragment serves as the click listener for every row.
        holder.bind(itemList[position], fragContext)


    }

    /**
     * getItemCount(): returns the number of items to display.
     */
    override fun getItemCount(): Int{
        return itemList.size
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getItemWithPosition(position: Int): FaxLogVO {
        return itemList[position]
    }


    /**
     * Formats with US as the default country. Returns the input unchanged when it is null, when
     * formatting yields null, or when the formatted result has 4 or fewer characters.
     */
    fun applyPhoneFormat(number: String?): String? {


        if (number == null) {
            return number
        } else {

            val formatNumber: String? = PhoneNumberUtils.formatNumber(number, "US")
            if (formatNumber == null) return number

            return if (formatNumber.length > 4) formatNumber else number

        }
    }

}
