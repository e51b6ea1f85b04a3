/*
 * Shows the logged-in user's name and email straight from the cached user, then asks
 * ProfileViewModel for stored phones and fills the fax-number field when a "phone" event arrives.
 * onCreateView gets the model, inflates and stores the root, and attaches the observer. Only then
 * does it call loadProfile, which reads views through _rootFrag. Error and unknown events are only
 * logged.
 */
package com.zalveto.app.ui.nav.ui.profile

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zalveto.app.R
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.util.AppConstants
import org.json.JSONArray

class ProfileFragment : Fragment() {

    val TAG = "ProfileFragment"

    private lateinit var profileViewModel: ProfileViewModel

    /**
     * Set in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var _rootFrag: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        profileViewModel =
            ViewModelProvider(this).get(ProfileViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_profile, container, false)
        _rootFrag = root

        //Setup the viewModel
        profileViewModel.viewModelEventBridge.observe(viewLifecycleOwner, Observer { viewModelEventBridge ->
            if (viewModelEventBridge != null) {
                // The observer is bound to viewLifecycleOwner, so a recreated view gets a fresh
                // observer and, because LiveData replays its latest value, receives the last phone
                // event again.
                Log.d(TAG, "Observable Data is " + viewModelEventBridge)
                processLiveEvent(viewModelEventBridge)
            }
        })

        loadProfile()

        return root
    }

    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        if ("profile" == liveEvent.commandName) {
            populateProfile()
        } else if ("phones" == liveEvent.commandName) {
            // The cast throws ClassCastException unless the payload is a JSONArray.
            val userPhones = liveEvent.jsonMessage as JSONArray
            var phoneListUI = ""
            for (i in 0 until userPhones.length()) {
                phoneListUI += "<li>" + userPhones.getJSONObject(i).getString("phoneNumber") + "</li>"
            }
            if (userPhones.length() > 0) {
                //Do nothing
            }
        } else if ("phone" == liveEvent.commandName) {
            val phoneView : TextView = _rootFrag.findViewById(R.id.profile_faxNumber)
            // Formats with US rules, e.g. "5551234567" becomes "(555) 123-4567"; when formatting
            // fails, as for the empty string posted for a null number, it returns null and the
            // field shows nothing.
            phoneView.text = PhoneNumberUtils.formatNumber(liveEvent.jsonMessage as String, "US")
        }else if ("error" == liveEvent.commandName) {
            Log.d(TAG, "Ignore " + liveEvent.commandName + " with error " + liveEvent.jsonMessage)
        } else
            Log.d(TAG, "Ignore " + liveEvent.commandName)
    }


    /*
        Load the details about the user from local cache first
     */
    fun loadProfile() {
        val loggedInUser = AppConstants.loggedInUser
        if (loggedInUser != null) {
            val fnameView : TextView = _rootFrag.findViewById(R.id.fname_name)
            fnameView.text = loggedInUser.firstName
            val lnameView : TextView = _rootFrag.findViewById(R.id.lname_name)
            lnameView.text = loggedInUser.lastName
            val emailView : TextView = _rootFrag.findViewById(R.id.profile_email)
            emailView.text = loggedInUser.email
        }
        // Runs after the cached fields are set; the phone number arrives later through the
        // observer.
        profileViewModel.loadProfileData()
    }

    /*
       Populate the user context values from user object or API result
    */
    fun populateProfile() {

    }
}
