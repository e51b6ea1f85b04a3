/*
 * Shows the signed-in user's greeting, phone count and phone-number list, and leaves the screen
 * when the server rejects the login. onCreateView inflates the layout, binds HomeViewModel to this
 * fragment and observes its greeting text and its event stream. It then shows the spinner and asks
 * the view model to load. Each event hides the spinner and is sent on by command name: "phones"
 * fills the count and list, "loginError" signs out, and anything else is only logged.
 */
package com.zalveto.app.ui.nav.ui.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.zalveto.app.R
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.util.AppConstants
import org.json.JSONArray

class HomeFragment : Fragment() {

    private lateinit var homeViewModel: HomeViewModel
    private lateinit var rootFrag: View
    val TAG = "HomeFragment"

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Assigned first, because every later view lookup, including those in the observers and in
        // loadInitialData, goes through rootFrag.
        rootFrag =
                inflater.inflate(R.layout.fragment_home, container, false)
        // Scoped to this fragment, so the same view model and its last LiveData values survive
        // view recreation. Observing with viewLifecycleOwner drops the observers when the view is
        // destroyed.
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        homeViewModel.text.observe(viewLifecycleOwner, Observer {
            rootFrag.findViewById<TextView>(R.id.text_user_details).text = it
        })

         // A newly attached observer receives the bridge's latest value, so a recreated view may
         // handle the previous event again.
         homeViewModel.viewModelEventBridge.observe(viewLifecycleOwner, Observer { viewModelEvent ->
            Log.d(TAG, "Observer called")
             if(viewModelEvent != null) {
                 Log.d(TAG, "Observable Data is $viewModelEvent")
                 processLiveEvent(viewModelEvent)
             }
             // Runs for every delivery, including null, errors and ignored commands, so any event
             // ends the loading state.
             rootFrag.findViewById<ProgressBar>(R.id.homefrag_loading).visibility = View.GONE
         })

        rootFrag.findViewById<Button>(R.id.get_new_phone_btn).setOnClickListener {
            NavHostFragment.findNavController(this).navigate(R.id.nav_number)
        }

        // Runs on each onCreateView, so every view recreation starts a fresh load.
        loadInitialData()
        return rootFrag
    }

    private fun loadInitialData() {
        // Shown here and hidden only by the event observer.
        rootFrag.findViewById<ProgressBar>(R.id.homefrag_loading).visibility = View.VISIBLE
        homeViewModel.loadInitialData()

    }

    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        when(liveEvent.commandName){
            "phones" -> {
                // The "phones" payload is the JSONArray that HomeViewModel.syncPhones posts.
                val phoneArray = liveEvent.jsonMessage as JSONArray
                rootFrag.findViewById<TextView>(R.id.text_user_phone_count).text = "You currently have "  + phoneArray.length() + " Phone(s)."

                // Builds one list item per entry, e.g. two numbers A and B give
                // "<li>A</li><li>B</li>".
                var phoneDetails = ""
                for (i in 0 until phoneArray.length()) {
                    val item = phoneArray.getJSONObject(i)
                    phoneDetails = "$phoneDetails<li>" + item.getString("phoneNumber") + "</li>"
                }
                // With an empty array, the details view keeps whatever text it had before.
                if(phoneArray.length() > 0)
                    rootFrag.findViewById<TextView>(R.id.text_user_phone_details_number).text = Html.fromHtml("<ul> $phoneDetails </ul>")

            }
            "loginError" -> {
                loginErrorUnAuthAction()
            }
            "error" -> {
                Log.d(TAG, "Ignore " + liveEvent.commandName + " with error " + liveEvent.jsonMessage)
            }
            else -> {
                Log.d(TAG, "Ignore " + liveEvent.commandName)
            }
        }



    }

    /**
     * Clears the stored login, opens LoginActivity and finishes the host activity so it is not
     * left under the login screen. When the fragment is detached, activity is null and nothing is
     * finished.
     */
    fun loginErrorUnAuthAction() {
        AppConstants.logout()
        startActivity(Intent(context, LoginActivity::class.java))
        activity?.finish()
    }
}
