/*
 * Shows the starred fax log list, backed by InboxViewModel and drawn by StarboxListAdapter.
 * onCreateView attaches the adapter with an empty list and observes the view model's fax log list
 * and event stream. It then asks the view model to load the "starbox" folder while a progress bar
 * shows. Row clicks come back through OnItemClickListener: unstarring removes the row at once, and
 * opening a row launches FaxLogDetailActivity for a result. That result either reloads the folder
 * or navigates to the send screen with the returned log JSON, and a "loginError" event sends the
 * user back to the login screen.
 */
package com.zalveto.app.ui.nav.ui.tab.starbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.selection.SelectionTracker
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

class StarboxFragment : Fragment(), OnItemClickListener{
    val TAG = "StarboxFragment"
    private lateinit var viewModel: InboxViewModel
    private lateinit var _rootFrag: View
    private lateinit var adapter: StarboxListAdapter
    /**
     * Request code that ties the detail screen's result back to onActivityResult; it must match
     * the code passed in getSelection.
     */
    private val FAX_LOG_VIEW_REQUEST = 401
    private var mSelectionTracker: SelectionTracker<String>? = null

    /**
     * Order matters here: the adapter is attached before the observers so the first emission lands
     * in it, and the view model exists before loadFaxList calls it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View{
        _rootFrag = inflater.inflate(R.layout.fragment_starbox, container, false)
        val faxListRecView = _rootFrag.findViewById<RecyclerView>(R.id.starbox_rc_view)
        adapter = StarboxListAdapter(this)
        // Starts with an empty list so the RecyclerView has something to count before the first
        // emission arrives.
        adapter.setFaxLogs(ArrayList<FaxLogVO>())
        faxListRecView.adapter = adapter
        faxListRecView.layoutManager = LinearLayoutManager(context)

        // Setup Data Observable
        viewModel = ViewModelProvider(this).get(InboxViewModel::class.java)
        // Observation is tied to the view's lifecycle, so it stops when the view is destroyed. A
        // null list keeps the current rows, but the spinner is hidden either way.
        viewModel.allFaxLogs.observe(viewLifecycleOwner) { faxLogs ->
            if (null != faxLogs) {
                // toMutableList gives the adapter its own list, so the adapter's removals don't
                // reshape the view model's list; the FaxLogVO objects inside are still shared.
                adapter.setFaxLogs(faxLogs.toMutableList())
                updateNoItemIfNeeded()
            }
            val loadProgress = _rootFrag.findViewById<ProgressBar>(R.id.starfaxfag_loading)
            loadProgress?.setVisibility(View.GONE)

        }
        _rootFrag.findViewById<View>(R.id.no_number_message).setOnClickListener { view -> moveToGetNumberNew() }

        // Bind observable for model events
        viewModel.viewModelEventBridge.observe(viewLifecycleOwner) {
            if (null != it) {
                processLiveEvent(it)
            }
        }

        loadFaxList("starbox")

        return _rootFrag
    }

    fun moveToGetNumberNew(){
        startActivity(Intent(context, Price::class.java))
    }

    /**
     * Shows the spinner and asks the view model to refresh the folder; the allFaxLogs observer
     * hides the spinner when the new list arrives.
     */
    private fun loadFaxList(folderName: String){
        val loadProgress = _rootFrag.findViewById<ProgressBar>(R.id.starfaxfag_loading)
        loadProgress.setVisibility(View.VISIBLE)
        viewModel.updateFaxList(folderName)

    }

    /**
     * Sets the empty-state panel from the adapter's current count, so it has to run after every
     * change to the adapter's list.
     */
    private fun updateNoItemIfNeeded(){
        if(adapter.getItemCount() > 0){
            val noItemPanel = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
            noItemPanel.visibility = View.GONE
        }else{
            val noItemPanel = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
            noItemPanel.visibility = View.VISIBLE
        }
    }

    /**
     * Only "loginError" triggers any work; "error" and every other command are just logged.
     */
    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>){
        when(liveEvent.commandName){
            "error" -> {
                Log.d(TAG, "Ignore ${liveEvent.commandName} with error ${liveEvent.jsonMessage}" )
            }

            "loginError" -> {
                loginErrorUnAuthAction()
            }
            else ->{
                Log.d(TAG, "Ignore ${liveEvent.commandName}" )
            }
        }
    }

    /**
     * Clears the session through AppConstants, opens the login screen and finishes the host
     * activity so that going back doesn't return here.
     */
    fun loginErrorUnAuthAction(){
        AppConstants.logout()
        startActivity(Intent(context, LoginActivity::class.java))
        activity?.finish()
    }

    /**
     * Sends the whole log as JSON plus its id, with mode "starbox" so the detail screen knows its
     * source; the result comes back under FAX_LOG_VIEW_REQUEST.
     */
    private fun getSelection(faxLog: FaxLogVO) {
        val faxLogViewIntent = Intent(context, FaxLogDetailActivity::class.java)
        val gson = Gson()
        faxLogViewIntent.putExtra("faxLogVo", gson.toJson(faxLog))
        faxLogViewIntent.putExtra("mode", "starbox")
        faxLogViewIntent.putExtra("faxLogId", faxLog.id)
        startActivityForResult(faxLogViewIntent, FAX_LOG_VIEW_REQUEST)
    }

    /**
     * The component strings are the ones the adapter sends, compared case-insensitively; any other
     * value does nothing.
     */
    override fun onItemClicked(faxLogVO: FaxLogVO, component: String){
        Log.d(TAG, "Called for " + component)

        if(component.equals("star", true)){
            // Unstarring writes "0" through the view model and removes the row locally right away
            // instead of waiting for a reload.
            viewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "0")
            adapter.removeItem(faxLogVO.id)
            updateNoItemIfNeeded()
        }else if(component.equals("itemView", true)){
            // Marks the row read before opening it, so the new badge is already gone on return.
            if(faxLogVO.read == 0){
                adapter.updateReadStatus(faxLogVO.id)
            }
            getSelection(faxLogVO)
        }
    }


    /**
     * Only an OK result for the detail request is handled. Mode "attrib" reloads the folder so
     * attribute changes show, "reply" and "forward" pass the returned JSON string unchanged to
     * nav_send with the matching mode, and any other mode does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        Log.d(TAG, "Message is " + requestCode + " " + resultCode + " " + data)
        if(resultCode == Activity.RESULT_OK && requestCode == FAX_LOG_VIEW_REQUEST){
            val gson = Gson()
            // The parsed log feeds only the log line below; the navigation branches forward the
            // raw JSON string instead.
            val fLog = gson.fromJson(data?.extras?.getString("result"), FaxLogVO::class.java)
            Log.d(TAG, "Got faxlog wit id ${fLog.id} and star as ${fLog.star} and delete as ${fLog.deleted}")
            val mode = data?.extras?.getString("mode")
            if(mode.equals("attrib", true)) {
                loadFaxList("starbox")
            }else if (mode.equals("reply", true)){
                Log.d(TAG, "Reply mode")
                val jData = data?.extras?.getString("result")
               val bnd = bundleOf (Pair("faxlog", jData), Pair("mode", "reply"))
                NavHostFragment.findNavController(this).navigate(R.id.nav_send, bnd);
            }else if (mode.equals("forward", true)){
                val jData = data?.extras?.getString("result")
                val bnd = bundleOf (Pair("faxlog", jData), Pair("mode", "forward"))
                NavHostFragment.findNavController(this).navigate(R.id.nav_send, bnd);

                Log.d(TAG, "forward mode")

            }
        }
    }

}
