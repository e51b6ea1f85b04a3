/*
 * Shows the trash folder as a list, loading it through InboxViewModel with the folder name
 * "deletedfax" and showing a spinner until the view model's allFaxLogs data emits. Row clicks come
 * back through onItemClicked. Restore and permanent delete update the fax's "delete" attribute on
 * the view model and drop the row locally at once. A click on the row body opens the detail
 * screen, and when that screen returns with mode "attrib" the list is requested again. A
 * "loginError" event from the view model logs the user out and moves to the login screen.
 */
package com.zalveto.app.ui.nav.ui.tab.trash

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalveto.app.R
import com.zalveto.app.data.vo.FaxLogVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.faxlog.FaxLogDetailActivity
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.nav.ui.tab.inbox.InboxViewModel
import com.zalveto.app.ui.price.Price
import com.zalveto.app.util.AppConstants
import com.google.gson.Gson

class TrashFragment : Fragment(), OnItemClickListener {
    val TAG = "TrashFragment"
    /**
     * Built in onCreateView; every handler below assumes it exists, so none of them may run before
     * the view is created.
     */
    private lateinit var adapter: TrashListAdpter
    private lateinit var viewModel: InboxViewModel
    /**
     * Root view kept so later callbacks can look up the spinner and the empty-state panel.
     */
    private lateinit var _rootFrag: View
    /**
     * Request code that onActivityResult matches to pick out the detail screen's result.
     */
    private val FAX_LOG_VIEW_REQUEST = 402
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _rootFrag = inflater.inflate(R.layout.fragment_trashbox, container, false)!!

        var recyclerView = _rootFrag.findViewById<RecyclerView>(R.id.trashbox_rc_view)!!
        // The fragment itself serves as the row click listener.
        adapter = TrashListAdpter(this@TrashFragment)
        // Starts empty, so no rows show until data arrives.
        adapter.setFaxLogs(mutableListOf())
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(LinearLayoutManager(getContext()))
        // Scoped to this fragment rather than its activity; it must be assigned before loadFaxList
        // runs at the end of this method.
        viewModel = ViewModelProvider(this@TrashFragment)[InboxViewModel::class.java]
        // Observed with the view's lifecycle, so updates stop once the view is destroyed. The list
        // is copied before it goes to the adapter, because the adapter removes rows from the list
        // it holds and must not change the emitted one.
        viewModel.allFaxLogs.observe(getViewLifecycleOwner(), Observer { faxLogs ->
            faxLogs?.let {
                adapter.setFaxLogs(faxLogs.toMutableList())
                updateNoItemIfNeeded()
            }
            // The spinner is hidden on every emission, even a null one.
            val progressBar = _rootFrag.findViewById<ProgressBar>(R.id.trashfaxfag_loading)
            progressBar?.let {
                it.visibility = View.GONE
            }
        })

        val noNumberMsg = _rootFrag.findViewById<View>(R.id.no_number_message)
        noNumberMsg.setOnClickListener {
            moveToGetNumberNew()
        }

        viewModel.viewModelEventBridge.observe(getViewLifecycleOwner(),
            Observer { viewModelEventBridge ->
                if (viewModelEventBridge != null) {
                    processLiveEvent(viewModelEventBridge)
                }
            })
        // Runs last, after both observers are registered and the view model is assigned.
        loadFaxList("deletedfax")
        return _rootFrag
    }

    fun moveToGetNumberNew(){
        val registerPopup = Intent(getContext(), Price::class.java)
        startActivity(registerPopup)
    }

    private fun loadFaxList(folder: String) {
        val progressBar = _rootFrag.findViewById<ProgressBar>(R.id.trashfaxfag_loading)
        // Shown before the request; only the allFaxLogs observer hides it again.
        progressBar!!.visibility = View.VISIBLE
        viewModel.updateFaxList(folder)
    }

    private fun updateNoItemIfNeeded(){
        // Called after each change to the adapter's rows; the empty-state panel is visible only
        // when zero rows remain.
        if (adapter.itemCount > 0) {
            val noItems = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
            noItems.visibility = View.GONE
        } else {
            val noItems = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
            noItems.visibility = View.VISIBLE
        }
    }

    /**
     * Events with a null command are dropped silently; only "loginError" triggers an action, and
     * every other command is just logged.
     */
    private fun processLiveEvent(liveEvent: ViewModelEventBridge<*>) {
        val commandName: String? = liveEvent.commandName
        if (commandName != null) {
            if ("loginError" == commandName) {
                loginErrorUnAuthAction()
            } else if ("error" == commandName) {
                Log.d(
                    TAG, "Ignore " + liveEvent.commandName + " with error " +
                            liveEvent.jsonMessage
                )
            } else {
                Log.d(TAG, "Ignore " + liveEvent.commandName)
            }
        }
    }

    fun loginErrorUnAuthAction() {
        // Logs out first, then opens the login screen and finishes the host activity, so Back does
        // not return here.
        AppConstants.logout()
        val loginIntent = Intent(getContext(), LoginActivity::class.java)
        startActivity(loginIntent)
        getActivity()?.finish()
    }

    override fun onItemClicked(faxLogVO: FaxLogVO, component: String) {
        Log.d(TAG, "Called for $component")
        // Part names come from the row holder and are matched ignoring case; an unknown name does
        // nothing.
        if (component.equals("restore", true)) {
            // Restore sends "0" for the "delete" attribute and removes the row at once, without
            // confirmation.
            viewModel.updateFaxAttributeStatus(faxLogVO.id, "delete", "0")
            adapter.removeItem(faxLogVO.id)
            updateNoItemIfNeeded()
        } else if (component.equals("permanentDelete", true)) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("Permanent Delete")
            builder.setMessage("Are you sure to permanently delete this fax?")
            // Permanent delete waits for Yes, then sends "2" for the same attribute and removes
            // the row; Cancel does nothing.
            builder.setPositiveButton(
                "Yes"
            ) { dialog: DialogInterface?, which: Int ->
                viewModel.updateFaxAttributeStatus(faxLogVO.id, "delete", "2")
                adapter.removeItem(faxLogVO.id)
                updateNoItemIfNeeded()
            }.setNegativeButton(
                "Cancel"
            ) { dialog: DialogInterface?, which: Int -> }
            val alertDialog = builder.create()
            // Not cancelable, so Back or an outside tap cannot dismiss it; only the two buttons
            // close it.
            alertDialog.setCancelable(false)
            alertDialog.show()
        } else if (component.equals("itemView", true)) {
            // The adapter changes the same FaxLogVO object the row was bound with, so the JSON
            // sent to the detail screen already carries read 1.
            if (faxLogVO.read == 0) {
                adapter.updateReadStatus(faxLogVO.id)
            }
            getSelection(faxLogVO)
        }
    }

    private fun getSelection(faxLog: FaxLogVO) {
        val newIntent = Intent(getContext(), FaxLogDetailActivity::class.java)
        // The fax is sent whole as JSON and its id is also sent separately, along with mode
        // "trash".
        newIntent.putExtra("faxLogVo", Gson().toJson(faxLog))
        newIntent.putExtra("mode", "trash")
        newIntent.putExtra("faxLogId", faxLog.id)
        startActivityForResult(newIntent, FAX_LOG_VIEW_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Message is $requestCode $resultCode $data")
        // The list is reloaded only for an OK result on this request with mode "attrib", ignoring
        // case. Missing extras or a missing mode give null, which never matches, so the list stays
        // as it is.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (requestCode == FAX_LOG_VIEW_REQUEST) {
                val mode = data?.extras?.getString("mode")
                if (mode.equals("attrib", true)) {
                    Log.d(TAG, "attrib mode")
                    loadFaxList("deletedfax")
                }
            }
        }
    }
}
