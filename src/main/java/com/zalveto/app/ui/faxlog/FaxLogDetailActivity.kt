/*
 * Shows one fax log entry and lets the user star, delete, restore, permanently delete, reply to or
 * forward it, or open its file. The entry comes either as Gson JSON in the launch intent or, for
 * notification launches, is fetched by id through FaxLogDetailViewModel, whose events come back
 * through processLiveEvent. Star and delete actions go through updateFaxAttributeStatus, and local
 * state changes only when the matching attribute-updated event arrives. Reply, forward and delete
 * outcomes end the activity via finishFlow, which returns the current entry as JSON plus a mode.
 * File preview runs as a sub-activity, and its returned mode is replayed as the same actions.
 */
package com.zalveto.app.ui.faxlog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.zalveto.app.R
import com.zalveto.app.data.vo.FaxLogVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.preview.FilePreviewActivity
import com.google.gson.Gson

import java.text.SimpleDateFormat

import org.json.JSONObject

class FaxLogDetailActivity : AppCompatActivity() {

    val TAG = FaxLogDetailActivity::class.java.simpleName
    /**
     * Request code for FilePreviewActivity; onActivityResult acts only on results that carry it.
     */
    private val FAX_VIEW_REQUEST: Int = 400

    /**
     * The current entry, set only by updateFaxView; the action handlers read it and assume it is
     * initialized.
     */
    private lateinit var faxLogVO: FaxLogVO
    private lateinit var activityViewModel: FaxLogDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fax_log_detail)
        activityViewModel = ViewModelProvider(this).get(FaxLogDetailViewModel::class.java)
        // Observing with the activity as lifecycle owner delivers events only while it is started;
        // null events are skipped.
        activityViewModel.viewModelEventBridge.observe(this@FaxLogDetailActivity, {

            if (it != null)
                this@FaxLogDetailActivity.processLiveEvent(it)

        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // There are two launch shapes. Mode "notification" carries a JSON payload with faxLogId,
        // and the entry must be fetched. Any other mode carries the entry itself as JSON in
        // faxLogVo. The comparison is null-safe, so a missing mode takes the else branch.
        intent.extras?.let {
            val mode = it.get("mode")?.toString()
            if (mode.equals("notification", true)) {
                val payloadJsonStr = it.get("payload")?.toString()
                // optString returns "" when the key is missing, and fetchFaxLog skips ids of
                // length 0, so nothing is fetched.
                val faxLogId = JSONObject(payloadJsonStr!!).optString("faxLogId")
                this@FaxLogDetailActivity.fetchFaxLog(faxLogId)
            } else {
                val faxLogId = it.get("faxLogId")?.toString()

                // Without a faxLogId nothing is rendered, even if faxLogVo is present.
                faxLogId?.let { id ->
                    this@FaxLogDetailActivity.showFaxLog(id, mode, it.get("faxLogVo")?.toString())
                }
            }

        }

        // Until updateFaxView has run, faxLogVO is unset and tapping any of these buttons does
        // nothing.
        findViewById<Button>(R.id.fld_act_file_text).setOnClickListener { view ->
            if (!::faxLogVO.isInitialized) return@setOnClickListener
            Log.d(TAG, "URL is "+faxLogVO.fileURL)
            val fileURL = faxLogVO.fileURL
            // The prefix check accepts both http and https URLs; anything else, including null,
            // only shows a toast.
            if (fileURL != null && fileURL.startsWith("http")) {
                // Hands the URL to whichever app handles ACTION_VIEW for it and leaves this screen
                // as it is.
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(faxLogVO.fileURL))
                startActivity(intent)
            } else{
                Toast.makeText(this@FaxLogDetailActivity, "File not available", Toast.LENGTH_LONG).show()
            }
        }

        findViewById<Button>(R.id.fld_view_file_text).setOnClickListener { view ->
            if (!::faxLogVO.isInitialized) return@setOnClickListener
            Log.d(TAG, "URL is "+faxLogVO.fileURL)
            val fileURL = faxLogVO.fileURL
            if (fileURL != null && fileURL.startsWith("http")) {

                // The whole entry goes to the preview as Gson JSON, and its result comes back to
                // onActivityResult under FAX_VIEW_REQUEST.
                var faxLogStr = Gson().toJson(faxLogVO)
                val intent = Intent(this, FilePreviewActivity::class.java)
                intent.putExtra("faxLogVO", faxLogStr)
                intent.putExtra("mode", "faxlog")
                startActivityForResult(intent, FAX_VIEW_REQUEST)
            } else{
                Toast.makeText(this@FaxLogDetailActivity, "File not available", Toast.LENGTH_LONG).show()
            }
        }

        findViewById<ImageView>(R.id.starFaxItem).setOnClickListener {
            if (::faxLogVO.isInitialized) this@FaxLogDetailActivity.handelStarAction()
        }

        findViewById<ImageView>(R.id.deleteFaxItem).setOnClickListener{
            if (::faxLogVO.isInitialized) this@FaxLogDetailActivity.handelDeleteAction()
        }

        findViewById<ImageView>(R.id.replyFaxItem).setOnClickListener{
            if (::faxLogVO.isInitialized) this@FaxLogDetailActivity.handelReplyAction()
        }

        findViewById<ImageView>(R.id.forwardFaxItem).setOnClickListener{
            if (::faxLogVO.isInitialized) this@FaxLogDetailActivity.handelForwardAction()
        }

        findViewById<ImageView>(R.id.restoreFaxItem).setOnClickListener{
            if (::faxLogVO.isInitialized) this@FaxLogDetailActivity.handelRestoreFaxAction()
        }

        findViewById<ImageView>(R.id.permanentDeleteFaxItem).setOnClickListener{
            if (::faxLogVO.isInitialized) this@FaxLogDetailActivity.handelPermanentDeleteAction()
        }

    }

    /**
     * Sets delete back to 0, which updateFaxAvailableOptions maps to the normal action panel; the
     * screen then closes via handelAttributeUpdated.
     */
    private fun handelRestoreFaxAction() {
        activityViewModel.updateFaxAttributeStatus(faxLogVO.id, "delete", "0")
    }

    /**
     * Asks for confirmation before sending delete value 2. setCancelable(false) stops back presses
     * and outside taps from dismissing the dialog, so only Yes or Cancel closes it.
     */
    private fun handelPermanentDeleteAction() {
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Permanent Delete")
        builder.setMessage("Are you sure to permanently delete this fax?")
        builder.setPositiveButton("Yes") {
                dialog,which-> activityViewModel.updateFaxAttributeStatus(faxLogVO.id, "delete", "2")
        }

        builder.setNegativeButton("Cancel", CancelClickListener)
        val dialog: AlertDialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Reply and forward are not carried out here: the activity returns the entry with the mode,
     * and the caller decides what to do.
     */
    private fun handelForwardAction() {
        this@FaxLogDetailActivity.finishFlow("forward")
    }

    private fun handelReplyAction() {
        this@FaxLogDetailActivity.finishFlow("reply")
    }

    /**
     * Delete value 1 moves the entry to the deleted state; restore uses 0 and permanent delete
     * uses 2.
     */
    private fun handelDeleteAction() {
        activityViewModel.updateFaxAttributeStatus(faxLogVO.id, "delete", "1")
    }

    /**
     * Toggles by requesting the opposite value: star 1 sends "0" and star 0 sends "1", while any
     * other star value sends nothing. The icon changes only when the attribute-updated event comes
     * back.
     */
    private fun handelStarAction() {
        if (faxLogVO.star==1)
            activityViewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "0")
        else if (faxLogVO.star==0)
            activityViewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "1")
    }

    /**
     * Decodes the entry from Gson JSON and renders it; a null or empty string leaves the screen
     * blank and faxLogVO unset.
     */
    private fun showFaxLog(faxLogId : String, mode: String?, faxLogVoJson: String?) {
        faxLogVoJson?.let {
            if (it.length>0) {
                val gson = Gson()
                val faxLogVO = gson.fromJson(it, FaxLogVO::class.java)
                this@FaxLogDetailActivity.updateFaxView(faxLogVO)
            }
        }
    }

    /**
     * The spinner stays visible until processLiveEvent receives the next event of any kind, which
     * hides it.
     */
    private fun fetchFaxLog(faxLogId: String) {
        if (faxLogId.length>0){
            val progressBar = findViewById<ProgressBar>(R.id.fld_act_loading)
            progressBar.visibility = View.VISIBLE
            activityViewModel.fetchFaxLog(faxLogId)
        }
    }

    /**
     * Routes view-model events by commandName. The payload type depends on the name (JSONObject
     * for attribute-updated, FaxLogVO for faxLog), and a mismatch throws ClassCastException.
     * Errors are only logged, and unknown names do nothing beyond hiding the spinner.
     */
    fun processLiveEvent(liveEvent : ViewModelEventBridge<Any>) {

        val progressBar = findViewById<ProgressBar>(R.id.fld_act_loading)
        progressBar.visibility = View.GONE

        when (liveEvent.commandName) {

            "attribute-updated" -> {
                this@FaxLogDetailActivity.handelAttributeUpdated(liveEvent.jsonMessage as JSONObject)

            }
            "faxLog" -> {
                this@FaxLogDetailActivity.updateFaxView(liveEvent.jsonMessage as FaxLogVO)
            }
            "error" -> {
                Log.d(TAG, "Ignore "+liveEvent.commandName+" with error "+liveEvent.jsonMessage)
            }
        }
    }

    /**
     * Expects the keys attributeName and attributeValue; org.json getString and getInt throw
     * JSONException if either is missing. Star updates state and icon in place, delete with any
     * value closes the screen, and other names such as read change nothing.
     */
    private fun handelAttributeUpdated(attributeJSONObject:JSONObject){

        val attributeName = attributeJSONObject.getString("attributeName")

        if (attributeName.equals("star", true)){
            val attributeValue = attributeJSONObject.getInt("attributeValue")
            if (attributeValue == 1){
                faxLogVO.star = 1
                findViewById<ImageView>(R.id.starFaxItem).setImageResource(R.drawable.ic_stared_fill_circle)

            } else if (attributeValue == 0){
                faxLogVO.star = 0
                findViewById<ImageView>(R.id.starFaxItem).setImageResource(R.drawable.ic_star_fill_circle)

            }
        } else if (attributeName.equals("delete", true)){
            // Storing the new value before finishFlow puts it in the returned JSON: 1 after
            // delete, 0 after restore, 2 after permanent delete.
            faxLogVO.deleted = attributeJSONObject.getInt("attributeValue")
            this@FaxLogDetailActivity.finishFlow("attrib")
        }
    }

    /**
     * Returns RESULT_OK with the mode (forward, reply or attrib) and the entry serialized by Gson,
     * then closes the activity.
     */
    private fun finishFlow(mode:String){
        val gson = Gson()
        val faxLogJson = gson.toJson(faxLogVO)

        val returnIntent = Intent()
        returnIntent.putExtra("mode", mode)
        returnIntent.putExtra("result", faxLogJson)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Renders the entry, and from this point the action handlers run. The from/to lines depend on
     * the folder. For Inbox, the sender gets the contact name and the recipient is marked (Me);
     * Outbox is the reverse; other folders leave both lines unchanged. For example, an Inbox entry
     * with phoneFrom 5551234567 and a contact name shows "(555) 123-4567 (name)".
     */
    fun updateFaxView(faxLogVoParam : FaxLogVO) {

        faxLogVO = faxLogVoParam
        updateFaxAvailableOptions()

        if (faxLogVO.folder.equals("Inbox", true)){

            val formattedFromNumber =  PhoneNumberUtils.formatNumber(faxLogVO.phoneFrom, "US")
            faxLogVO.contactName?.let {
                val formattedFromNumber = "$formattedFromNumber ("+faxLogVO.contactName+")"
                findViewById<TextView>(R.id.fld_act_from_text).text = formattedFromNumber
            } ?: run {
                findViewById<TextView>(R.id.fld_act_from_text).text = PhoneNumberUtils.formatNumber(faxLogVO.phoneFrom, "US")
            }

            findViewById<TextView>(R.id.fld_act_to_text).text = "${PhoneNumberUtils.formatNumber(faxLogVO.phoneTo, "US")} (Me)"

        } else if (faxLogVO.folder.equals("Outbox", true)){

            val formattedToNumber =  PhoneNumberUtils.formatNumber(faxLogVO.phoneTo, "US")
            faxLogVO.contactName?.let {
                val formattedToNumber= "$formattedToNumber ("+faxLogVO.contactName+")"

                findViewById<TextView>(R.id.fld_act_to_text).text = formattedToNumber
            } ?: run {
                findViewById<TextView>(R.id.fld_act_to_text).text = PhoneNumberUtils.formatNumber(faxLogVO.phoneTo, "US")
            }

            findViewById<TextView>(R.id.fld_act_from_text).text = "${PhoneNumberUtils.formatNumber(faxLogVO.phoneFrom, "US")} (Me)"

        }

        findViewById<TextView>(R.id.fld_act_status_text).text = faxLogVO.status
        // The pattern has minute precision and uses the device's default locale and time zone.
        val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val date: String = dateFormat.format(faxLogVO.dateCreated)
        findViewById<TextView>(R.id.fld_act_date_text).text = date

        if (faxLogVO.star==1)
            findViewById<ImageView>(R.id.starFaxItem).setImageResource(R.drawable.ic_stared_fill_circle)
        else if (faxLogVO.star==0)
            findViewById<ImageView>(R.id.starFaxItem).setImageResource(R.drawable.ic_star_fill_circle)

        // Each render requests read=1, so displaying the entry marks it read.
        activityViewModel.updateFaxAttributeStatus(faxLogVO.id, "read", "1")
    }

    /**
     * Maps deleted to panel visibility: 0 shows the normal actions, 1 shows the deleted-mode panel
     * and 2 hides both. Other values leave visibility untouched.
     */
    fun updateFaxAvailableOptions() {
        faxLogVO.let {
            if (it.deleted==0){
                findViewById<ConstraintLayout>(R.id.faxlogdetail_available_mode).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.faxlogdetail_deleted_mode).visibility = View.GONE
            }else if (it.deleted==1){

                findViewById<ConstraintLayout>(R.id.faxlogdetail_available_mode).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.faxlogdetail_deleted_mode).visibility = View.VISIBLE

            }else if (it.deleted==2){

                findViewById<ConstraintLayout>(R.id.faxlogdetail_available_mode).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.faxlogdetail_deleted_mode).visibility = View.GONE

            }
        }
    }

    /**
     * Wraps the view's current text in a single URLSpan over its full length; EXCLUSIVE_EXCLUSIVE
     * keeps text inserted later at either end outside the link.
     */
    fun makeTextViewHyperlink(tv: TextView, url:String?) {
        val ss: SpannableStringBuilder = SpannableStringBuilder()
        ss.append(tv.getText())
        ss.setSpan(
            URLSpan(url), 0, ss.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tv.setText(ss, TextView.BufferType.SPANNABLE)
    }


    /**
     * Replays the action chosen in the preview as if it had been tapped here. A missing extras
     * bundle leaves mode null, and the null-safe equals then matches nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Message is "+requestCode+" "+resultCode+" "+data)
        super.onActivityResult(requestCode, resultCode, data)
        var mode: String? = null

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FAX_VIEW_REQUEST) {
                data?.extras?.let{
                    mode = data.extras!!.getString("mode")
                }
                if (mode.equals("star", true)) {
                    this@FaxLogDetailActivity.handelStarAction()
                } else if (mode.equals("delete", true)) {
                    Log.d(TAG, "delete mode")
                    this@FaxLogDetailActivity.handelDeleteAction()
                } else if (mode.equals("reply", true)) {
                    this@FaxLogDetailActivity.handelReplyAction()

                } else if (mode.equals("forward", true)) {
                    this@FaxLogDetailActivity.handelForwardAction()
                }
            }
        }
    }

    /**
     * Up behaves like back, so the activity finishes without setting a result and the caller gets
     * RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun updateReadStatusIfNeeded() {
    }
}
