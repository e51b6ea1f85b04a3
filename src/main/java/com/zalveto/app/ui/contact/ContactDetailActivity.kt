/*
 * Screen for creating or editing one contact. A contactVO extra, when present, holds the contact
 * as JSON; Gson parses it and its values are copied into the name, email and fax fields, and
 * without the extra a contact with id -1 is used. Tapping save validates the form, shows the
 * spinner, copies the trimmed fields back into contactVO and asks ContactDetailViewModel to save
 * it remotely. The view model answers through viewModelEventBridge. An error shows a dialog and
 * keeps the screen open, while both finish events set an OK result and close the screen.
 */
package com.zalveto.app.ui.contact

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zalveto.app.R
import com.zalveto.app.data.vo.ContactVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.google.gson.Gson

class ContactDetailActivity : AppCompatActivity() {
    private lateinit var activityViewModel: ContactDetailViewModel
    /**
     * Assigned in onCreate on every path before the save button can use it.
     */
    private lateinit var contactVO: ContactVO
    val TAG = "ContactDetailActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_detail)
        activityViewModel =
            ViewModelProvider(this).get(ContactDetailViewModel::class.java)


        // With this activity as owner, events arrive only while it is started, and the observer is
        // removed on destroy.
        activityViewModel.viewModelEventBridge.observe(this,
            Observer { liveEvent: ViewModelEventBridge<Any>? ->
                if (liveEvent != null) {

                    processLiveEvent(liveEvent)
                }
            }
        )


        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val bundle = intent.extras
        if (bundle != null) {
            val value = bundle.get("contactVO")
            // value?.toString() is null only when the extra is missing, so any value that is
            // present is parsed as JSON.
            if ((value?.toString()) != null) {
                // Заполнить поля данными
                populateContactVO(value.toString())
            } else contactVO = ContactVO("-1")
        } else {
            contactVO = ContactVO("-1")
        }

        findViewById<Button>(R.id.saveContact).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A true result means a field failed, so the save only runs when this is
                    // false.
                    val _anyError = validateFormAnyError()

                    if (!_anyError) {
                        val loadingP = findViewById<ProgressBar>(R.id.contact_detail_loading)
                        loadingP.visibility = View.VISIBLE

                        //Update contactVO with Info
                        updateLocalContactRef()
                        // Call service
                        activityViewModel.saveContactRemote(contactVO)
                    }
                }
            }
        )
    }

    /**
     * The spinner is hidden for every event, including command names that no branch handles.
     */
    fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        val loadingP = findViewById<ProgressBar>(R.id.contact_detail_loading)
        loadingP.visibility = View.GONE

        when (liveEvent.commandName) {
            "error" -> {
                val loadingP = findViewById<ProgressBar>(R.id.contact_detail_loading)
                loadingP.visibility = View.GONE
                Log.d(
                    TAG,
                    "Ignore " + liveEvent.commandName + " with error " + liveEvent.jsonMessage
                )
                showNetworkErrorDialog("${liveEvent.jsonMessage}")
            }
            "finishFlow" -> {
                // This cast throws if the payload is not a ContactVO.
                finishFlow(liveEvent.jsonMessage as ContactVO)
            }
            "finishFlowNew" -> {
                finishFlowNew()
            }
        }
    }

    private fun showNetworkErrorDialog(errorDetail: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
            .setMessage("And error has occurred during request processing. Please contact support \n Error: ${errorDetail}")
            .setPositiveButton("Ok",
                { _, _ ->

                })

        val alertDialog = builder.create()
        // The dialog cannot be cancelled, so only Ok closes it, and the form stays open for
        // another try.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun populateContactVO(contactVOJson: String) {
        val _gson = Gson()
        contactVO = _gson.fromJson(contactVOJson, ContactVO::class.java)
        val nameV = findViewById<EditText>(R.id.contact_detail_name)
        nameV.setText(contactVO.contactName)
        val emailV = findViewById<EditText>(R.id.contact_detail_email)
        emailV.setText(contactVO.email)
        val faxNo = findViewById<EditText>(R.id.contact_detail_faxNumber)
        faxNo.setText(contactVO.phoneNumber)

    }

    /**
     * Email is optional but must match Patterns.EMAIL_ADDRESS when it is given, while name and fax
     * are required. Every check runs, so a blank name and a blank fax are both flagged on a single
     * tap.
     */
    private fun validateFormAnyError(): Boolean {
        var anyError = false

        val email =
            findViewById<EditText>(R.id.contact_detail_email).text.toString().trim()
        val name =
            findViewById<EditText>(R.id.contact_detail_name).text.toString().trim()
        val fax =
            findViewById<EditText>(R.id.contact_detail_faxNumber).text.toString().trim()

        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            anyError = true
            findViewById<EditText>(R.id.contact_detail_email)
                .error = "Required with proper format"
        }
        if (name.isEmpty()) {
            anyError = true
            findViewById<EditText>(R.id.contact_detail_name)
                .error = getString(R.string.form_required_field)
        }
        if (fax.isEmpty()) {
            anyError = true
            findViewById<EditText>(R.id.contact_detail_faxNumber)
                .error = getString(R.string.form_required_field)
        }
        return anyError
    }

    fun updateLocalContactRef() {
        contactVO.contactName =
            findViewById<EditText>(R.id.contact_detail_name).text.toString().trim()
        contactVO.phoneNumber =
            findViewById<EditText>(R.id.contact_detail_faxNumber).text.toString().trim()
        // The friendly number is just the number as typed; entering 5551234 sets both fields to
        // 5551234.
        contactVO.friendlyPhoneNumber = contactVO.phoneNumber
        contactVO.email =
            findViewById<EditText>(R.id.contact_detail_email).text.toString().trim()
    }

    /**
     * The caller reads the result extra and gets the saved contact as JSON. finishFlowNew puts the
     * literal reload there instead.
     */
    fun finishFlow(contactVO: ContactVO) {
        // Return to activity
        val json = Gson().toJson(contactVO)
        val returnIntent = Intent()
        returnIntent.putExtra("result", json)
        setResult(RESULT_OK, returnIntent)
        Log.d(TAG, "Returning with Data " + json)
        finish()

    }

    fun finishFlowNew() {
        val returnIntent = Intent()
        returnIntent.putExtra("result", "reload")
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The Up arrow acts like back. Leaving without a finish event gives the caller RESULT_CANCELED
     * with no data.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
