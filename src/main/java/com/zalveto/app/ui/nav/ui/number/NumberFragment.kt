/*
 * Lets the user pick a country and phone number on another screen, confirm a purchase, and see the
 * number the account already holds. The country screen's result fills searchData. The purchase
 * button checks searchData, asks for confirmation, shows the spinner and passes realPhone to
 * NumberViewModel.purchaseNumber. Replies come back through the view model's viewModelEventBridge
 * LiveData, and processLiveEvent routes each one by commandName to a view update, a dialog or a
 * logout. _rootFrag and numberViewModel are set in onCreateView, so every other method relies on
 * that having run first.
 */
package com.zalveto.app.ui.nav.ui.number

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.zalveto.app.R
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.getphone.CountryListActivity
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.price.Price
import com.zalveto.app.util.AppConstants

import org.json.JSONObject

class NumberFragment : Fragment() {
    val TAG: String = "NumberFragment"
    /**
     * Holds the current selection. It is empty until a country result arrives and is reset to
     * empty after a successful purchase. validateForm reads only its realPhone key.
     */
    var searchData: JSONObject = JSONObject()
    /**
     * Request code that onActivityResult checks, so results from other launches are ignored.
     */
    private val COUNTRY_SELECT_REQUEST = 100
    private lateinit var numberViewModel: NumberViewModel
    /**
     * Root view kept for the event and dialog handlers. It is lateinit, so reading it before
     * onCreateView throws.
     */
    private lateinit var _rootFrag : View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_number, container, false)
        _rootFrag = root

        // ViewModelProvider(this) scopes the view model to the fragment rather than to its view,
        // while the observer below is bound to viewLifecycleOwner.
        numberViewModel = ViewModelProvider(this)
            .get(NumberViewModel::class.java)

        // Events are delivered only while the view lifecycle is active, and null events are
        // skipped. A handled event is cleared, so a new view does not get it again.
        numberViewModel.viewModelEventBridge.observe(viewLifecycleOwner, Observer { viewModelEventBridge ->
            viewModelEventBridge?.let { it1 ->
                processLiveEvent(it1)
                // Setting the value inside the observer fires it again with null, which the let
                // above skips.
                numberViewModel._viewModelEventBridge.value = null
            }
        })

        root.findViewById<LinearLayout>(R.id.country_box_text_lv).setOnClickListener {
            val myIntents  = Intent(context, CountryListActivity::class.java)
            myIntents.putExtra("Hello","World")
            // The picked country and number come back in onActivityResult under
            // COUNTRY_SELECT_REQUEST.
            startActivityForResult(myIntents, COUNTRY_SELECT_REQUEST)
        }

        // This message is only made visible when a "phones" event carries an empty list; tapping
        // it opens the Price screen.
        root.findViewById<View>(R.id.no_number_message).setOnClickListener { moveToGetNumberNew() }

        root.findViewById<Button>(R.id.frgnum_purchase_btn).setOnClickListener {
            // On failure validateForm shows its own dialog, so nothing more is done here.
            if(validateForm()) {

                // Create an alert builder
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Number Purchase Test Message")
                builder.setMessage("This will Cost you $1 at Twilio. Are you sure you want to continue")

                // set the right (positive) button
                builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                    // Do actual purchase
                    val loadingElement = _rootFrag.findViewById<ProgressBar>(R.id.frgnum_loading)
                    loadingElement.visibility = View.VISIBLE
                    // The spinner shown above is hidden again by the "error", "twilioError" and
                    // "phone" events, or by loadExistingNumber after a successful purchase.
                    numberViewModel.purchaseNumber(searchData.optString("realPhone"))
                })

                // set the negative button
                builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                })
                // create the alert dialog and show it

                val dialog = builder.create()
                // With cancelable false, back or an outside tap cannot dismiss the dialog; one of
                // the two buttons must be pressed.
                dialog.setCancelable(false)
                dialog.show()
            }
        }

        loadExistingNumber()
        return root
    }

    fun moveToGetNumberNew()
    {
        startActivity(Intent(context, Price::class.java))
    }

    private fun loadExistingNumber() {

        // Whatever the view model finds is handled only through the event bridge observer, not
        // through a return value.
        numberViewModel.loadPhoneData()
        val loadingElement = _rootFrag.findViewById<ProgressBar>(R.id.frgnum_loading)
        loadingElement.visibility = View.GONE

    }

    /**
     * Switches the screen from picking mode to display mode by hiding the country box and purchase
     * button and showing numberLV. Nothing here shows them again while this view lives.
     */
    private fun updatePhoneResult(jsonMessage: String) {
        _rootFrag.findViewById<LinearLayout>(R.id.country_box_text_lv).visibility = View.GONE
        _rootFrag.findViewById<Button>(R.id.frgnum_purchase_btn).visibility = View.GONE

        _rootFrag.findViewById<TextView>(R.id.yourNumberTxt).text = "Your Fax Number"
        // The digits are formatted with "US" as the default country code.
        _rootFrag.findViewById<TextView>(R.id.frgnum_phone_text).text =
            PhoneNumberUtils.formatNumber(jsonMessage, "US")

        _rootFrag.findViewById<LinearLayout>(R.id.numberLV).visibility = View.VISIBLE

        //Hide loading
        val loadingElement = _rootFrag.findViewById<ProgressBar>(R.id.frgnum_loading)
        loadingElement.visibility = View.GONE
    }

    /**
     * Dispatches on commandName, and unknown names are ignored. The "phone" payload must be a
     * String and the "phones" payload a List, or the cast throws.
     */
    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        when(liveEvent.commandName) {
            "phone" -> updatePhoneResult(liveEvent.jsonMessage as String)
            "phones" -> {

                // Only an empty list changes the view. For example, a list of two phones leaves
                // no_number_message as it was.
                if ((liveEvent.jsonMessage as List<UserPhone>).size <= 0)
                    view!!.findViewById<View>(R.id.no_number_message).visibility =
                        View.VISIBLE
            }

            "error" -> {
                Log.d(TAG,"Ignore " + liveEvent.commandName + " with error " + liveEvent.jsonMessage)
                // The "" prefix turns any payload into text, so a null payload shows as "null".
                showNetworkErrorDialog("" + liveEvent.jsonMessage)

                //Hide loading
                val loadingElement = _rootFrag.findViewById<ProgressBar>(R.id.frgnum_loading)
                loadingElement.visibility = View.GONE
            }

            "twilioError" -> {

                //Hide loading
                val loadingElement = _rootFrag.findViewById<ProgressBar>(R.id.frgnum_loading)
                loadingElement.visibility = View.GONE

                // The spinner is hidden first so it is not left running behind the error dialog.
                runPurchaseErrorFlow()
            }
            "newPhonePurchase" -> {
                runPurchaseOkFlow()
            }

            "loginError" -> {
                loginErrorUnAuthAction()
            }

            else -> {
                // Do nothing
            }
        }
    }

    private fun showNetworkErrorDialog(msg : String) {

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Error")
        builder.setMessage("And error has occurred during request processing. Please contact support \n Error: " + msg)

        // set the right (positive) button
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
        })

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun runPurchaseOkFlow() {
        // Create an alert builder
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Number Purchase")
        builder.setMessage("Number Successfully purchased")
        // set the right (positive) button
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
            searchData = JSONObject()
            loadExistingNumber()
        })

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun runPurchaseErrorFlow() {
        // Create an alert builder
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Number Purchase")
        builder.setMessage("Error in number purchased. Please try again or contact support")
        // set the right (positive) button
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
        })

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Message is ${requestCode} ${resultCode} ${data}")

        // A cancelled pick, or a result for another request code, falls through and changes
        // nothing.
        if( Activity.RESULT_OK==resultCode &&  requestCode == COUNTRY_SELECT_REQUEST) {

            // The "result" extra must hold the text of a JSON object.
            val result = data?.extras?.getString("result").toString()
            val jsonResultData = JSONObject(result)
            // The match ignores case, so "numberfragment" also passes; replies meant for other
            // screens are dropped.
            if("NumberFragment".equals(jsonResultData.optString("for"),true)) {

                Log.d(
                    TAG,
                    jsonResultData.optString("countryName") + " " + jsonResultData.optString("countryCode") + " " + jsonResultData.optString(
                        "realPhone"
                    )
                )

                // optString returns "" for missing keys, so absent fields are stored as empty
                // strings. A missing realPhone then makes validateForm fail.
                searchData.put("countryName", jsonResultData.optString("countryName"))
                searchData.put("countryCode", jsonResultData.optString("countryCode"))
                searchData.put("realPhone", jsonResultData.optString("realPhone"))
                searchData.put("friendlyPhone", jsonResultData.optString("friendlyPhone"))
                searchData.put("region", jsonResultData.optString("region"))

                view!!.findViewById<TextView>(R.id.country_box_text_2).text = searchData.optString("countryName")

                view!!.findViewById<LinearLayout>(R.id.numberLV).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.frgnum_phone_text).text =
                    PhoneNumberUtils.formatNumber(searchData.optString("realPhone"), "US")

                // The label combines the name and region, for example "Canada - Ontario".
                view!!.findViewById<TextView>(R.id.frgnum_phone_country_text).text =
                    (jsonResultData.optString("countryName").toString() + " - " + searchData.optString("region"))
            }
        }
    }

    fun validateForm() : Boolean {

        // An absent key and an empty string both give length 0 here, and both count as no
        // selection.
        if(searchData.optString("realPhone").length <=0) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("Number Purchase")
            builder.setMessage("Please select country and phone number")
            // set the right (positive) button
            builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
            })

            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.show()
            return false
        } else {
            return true
        }
    }

    /**
     * Runs on a "loginError" event. It clears the session through AppConstants, opens the login
     * screen and finishes the host activity so back does not return here.
     */
    fun loginErrorUnAuthAction()
    {
        AppConstants.logout()

        startActivity(Intent(context, LoginActivity::class.java))
        activity?.finish()
    }
}
