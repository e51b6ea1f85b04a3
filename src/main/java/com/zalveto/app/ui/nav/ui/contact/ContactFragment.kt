/*
 * Shows contacts in a RecyclerView and routes taps either to a detail screen or, in select mode,
 * back to the calling activity as a JSON result. onCreateView reads the "mode" argument and builds
 * the adapter with it. It then subscribes to the view model's contact list and event stream, and
 * asks the view model to load contacts while a progress bar is shown. Taps arrive from the adapter
 * through onItemClicked; delete taps are confirmed first, then removed in both the view model and
 * the adapter. Results from the detail screen update one row, while results from the add flow
 * reload the whole list.
 */
package com.zalveto.app.ui.nav.ui.contact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R
import com.zalveto.app.data.vo.ContactVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.contact.ContactDetailActivity
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.util.AppConstants
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

class ContactFragment : Fragment(), OnItemClickListener {
    val TAG = "ContactFragment"
    private lateinit var viewModel: ContactViewModel
    private lateinit var adapter: ContactListAdapter
    private lateinit var _rootFrag: View
    /**
     * These request codes let onActivityResult tell whether a result came from editing an existing
     * contact or adding a new one.
     */
    private val CONTACT_DETAIL_REQUEST = 200
    private val CONTACT_ADD_REQUEST = 201
    /**
     * "List" is the default. Only the value "contactSelectMode", compared case-insensitively,
     * changes what a tap does here, and the mode is also passed to the adapter.
     */
    private var executionMode: String = "List"
    private var mSelectionTracker: SelectionTracker<String>? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _rootFrag = inflater.inflate(R.layout.fragment_contacts, container, false)

        val rcView = _rootFrag.findViewById<RecyclerView>(R.id.contact_log_rc_view)
        // A missing "mode" key, or missing arguments, leaves executionMode at "List".
        if (arguments != null) {
            val mode = arguments?.getString("mode")
            if (mode != null) executionMode = mode
        }
        // The adapter must be built after executionMode is resolved, because it receives the mode
        // only at construction.
        adapter = ContactListAdapter(this, executionMode)

        // Starts with an empty list so the RecyclerView has data before the view model delivers
        // contacts.
        adapter.setContactsList(ArrayList())
        rcView.adapter = adapter
        rcView.layoutManager = LinearLayoutManager(context)

        rcView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        viewModel = ViewModelProvider(this).get(ContactViewModel::class.java)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed. Each
        // emission replaces the adapter's list and hides the loading bar, even when the emitted
        // value is null.
        viewModel.allContacts.observe(viewLifecycleOwner, Observer<List<ContactVO>> {
            it?.let { adapter.setContactsList(it.toMutableList()) }
            val pBarView = _rootFrag.findViewById<ProgressBar>(R.id.contactfag_loading)
            pBarView?.let { pBarView.visibility = View.GONE }

        })
        viewModel.viewModelEventBridge.observe(viewLifecycleOwner, Observer {
            it?.let { processLiveEvent(it) }
        })

        // The add flow starts the detail screen without a "contactVO" extra, under
        // CONTACT_ADD_REQUEST.
        val fabView = _rootFrag.findViewById<FloatingActionButton>(R.id.fabContact)
        fabView.setOnClickListener {
            val intent = Intent(context, ContactDetailActivity::class.java)
            startActivityForResult(intent, CONTACT_ADD_REQUEST)
        }

        // This must run after viewModel is assigned, because loadContactList calls into it. The
        // progress bar it shows is hidden again by the allContacts observer.
        loadContactList()
        adjustAccordingToMode()

        return _rootFrag
    }

    private fun adjustAccordingToMode() {
        if ("contactSelectMode".equals(executionMode, true)) {
        }
    }

    private fun loadContactList() {
        val pBarView: ProgressBar = _rootFrag.findViewById(R.id.contactfag_loading)
        pBarView.visibility = View.VISIBLE
        viewModel.updateContactList()
    }

    /**
     * A component of "delete", in any case, opens a confirmation dialog that cannot be dismissed
     * by tapping outside. Any other component value is treated as a selection.
     */
    private fun getSelectionForClick(contactVO: ContactVO, component: String) {
        if ("delete".equals(component, true)) {
            Log.d(TAG, "delete Mode =  " + contactVO.id + "  - " + contactVO.phoneNumber)
            var confirmDialog = AlertDialog.Builder(requireContext())
            confirmDialog.setTitle("Contact Delete")
            confirmDialog.setMessage("Are you sure to delete this contact?")
            confirmDialog.setPositiveButton("Yes") { dialog, which ->
                viewModel.deleteContact(contactVO.id)
                // Removing the item from the adapter directly shows the deletion at once, without
                // waiting for a new allContacts emission.
                adapter.removeItem(contactVO.id)
            }
            confirmDialog.setNegativeButton("Cancel") { dialog, which ->
            }
            val alertDialog: AlertDialog = confirmDialog.create()
            alertDialog.setCancelable(false)
            alertDialog.show()
            return
        }
        // In select mode the contact is serialized with Gson and put under "result". The host
        // activity reports RESULT_OK and finishes, so the caller receives the chosen contact.
        if ("contactSelectMode".equals(executionMode, true)) {
            val contactVOString = Gson().toJson(contactVO)
            val result = Intent()
            result.putExtra("result", contactVOString)
            activity?.setResult(Activity.RESULT_OK, result)
            activity?.finish()
        } else {
            Log.d(TAG, "contactLog data =  " + contactVO.id + "  - " + contactVO.phoneNumber)
            val _contact = Gson().toJson(contactVO)
            val intent = Intent(context, ContactDetailActivity::class.java)
            intent.putExtra("contactVO", _contact)
            startActivityForResult(intent, CONTACT_DETAIL_REQUEST)
        }
    }

    private fun getSelection(data: ContactVO) {
        if ("contactSelectMode".equals(executionMode, true)) {
            val contactVOString = Gson().toJson(data)
            val result = Intent()
            result.putExtra("result", contactVOString)
            activity?.setResult(Activity.RESULT_OK, result)
            activity?.finish()
        } else {
            Log.d(TAG, "contactLog data =  " + data.id + "  - " + data.phoneNumber)
            val _contact = Gson().toJson(data)
            val intent = Intent(context, ContactDetailActivity::class.java)
            intent.putExtra("contactVO", _contact)
            startActivityForResult(intent, CONTACT_DETAIL_REQUEST)
        }
    }

    private fun getSelection(pos: Int) {
        val data: ContactVO = adapter.getItemWithPosition(pos)
        getSelection(data)
    }

    /**
     * Only "loginError" changes anything; "error" and every other command are logged and dropped.
     */
    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        when (liveEvent.commandName) {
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
     * Clears login state through AppConstants.logout, opens the login screen and finishes the host
     * activity, so Back does not return to this list.
     */
    fun loginErrorUnAuthAction() {
        AppConstants.logout()
        val intent_login = Intent(context, LoginActivity::class.java)
        startActivity(intent_login)
        activity?.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Message is " + requestCode + " " + resultCode + " " + data)
        // Cancelled results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CONTACT_DETAIL_REQUEST) {
                // The detail screen returns the edited contact as JSON under "result". It is
                // parsed back into a ContactVO and handed to adapter.updateItem instead of
                // reloading the list.
                val _gsonString: String? = data?.extras?.getString("result")
                val contactSelected = Gson().fromJson(_gsonString, ContactVO::class.java)
                Log.d(TAG, "Got Contact wit id " + contactSelected.id + " an name as " + contactSelected.contactName)
                adapter.updateItem(contactSelected)
            } else if (requestCode == CONTACT_ADD_REQUEST) {
                loadContactList()
            }

        }
    }

    /**
     * Called by the adapter through OnItemClickListener. The component string selects the action,
     * with "delete" handled separately from selection.
     */
    override fun onItemClicked(contactVO: ContactVO, component: String) {
        getSelectionForClick(contactVO, component)
    }

}
