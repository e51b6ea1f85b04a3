/*
 * Shows the sent-fax list and routes the user's actions on it. onCreateView builds a
 * SentboxLogListAdapter with this fragment as its click callback. It observes the view model's
 * allFaxLogs to refill that adapter, then asks the view model to load the "sentbox" folder,
 * showing a progress bar until the next list arrives. Row and star clicks come back through
 * onItemClicked: a star click toggles the star in the adapter and the view model, and a row click
 * opens FaxLogDetailActivity for a result that either reloads the list or navigates to nav_send. A
 * second view-model stream turns a "loginError" event into a logout and a return to LoginActivity.
 */
package com.zalveto.app.ui.nav.ui.tab.sentbox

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
import androidx.lifecycle.Observer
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

class SentboxFragment : Fragment() ,OnItemClickListener{
    val TAG = "SentboxFragment"
    private lateinit var adapter: SentboxLogListAdapter
    private lateinit var _rootFrag: View
    private val FAX_LOG_VIEW_REQUEST = 501
    private lateinit var viewModel: InboxViewModel
    private var mSelectionTracker: SelectionTracker<String>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view is kept in a field because the observer, loadFaxList and
        // updateNoItemIfNeeded all look views up on it later, so it must be assigned before any of
        // them run.
        _rootFrag = inflater.inflate(R.layout.fragment_sentbox, container, false)

        // Setup any handles to view objects here
        // the root view should be able to find
        // elements defined in the layout file with IDs
        val recyclerView = (_rootFrag).findViewById<RecyclerView>(R.id.sentbox_rc_view)

        // The adapter starts with an empty list, so itemCount is 0 until the first list arrives
        // from the view model.
        adapter = SentboxLogListAdapter(this)
        adapter.setFaxLogs(ArrayList<FaxLogVO>())

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        //This is the data binder to the repository and then to the DB
        viewModel = ViewModelProvider(this).get(InboxViewModel::class.java)
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed. A
        // null emission leaves the adapter unchanged but still hides the progress bar.
        viewModel.allFaxLogs.observe(viewLifecycleOwner, Observer { faxlogs ->
            faxlogs?.let {
                // Each emission replaces the adapter's whole list with a mutable copy.
                adapter.setFaxLogs( it.toMutableList())

                //By this we can turn OFF some visible Message/panels if not required.
                updateNoItemIfNeeded()
            }

            //Once we are here, the loading progress can be turned off.
            val progBar = _rootFrag.findViewById<ProgressBar>(R.id.sentfaxfag_loading)
            if (progBar != null) progBar.visibility = ProgressBar.GONE
        })

        // Tapping the no-number message starts the Price screen through moveToGetNumberNew.
        val noNumberTV = _rootFrag.findViewById<View>(R.id.no_number_message)
        noNumberTV.setOnClickListener() {
            moveToGetNumberNew()
        }

        // Null events are skipped; every other event goes to processLiveEvent.
        viewModel.viewModelEventBridge.observe(viewLifecycleOwner, Observer{
                liveEvent ->
            liveEvent?.let {
                processLiveEvent(it)
            }
        })
        // This call must come after viewModel and _rootFrag are set, because loadFaxList uses
        // both.
        loadFaxList("sentbox")
        return _rootFrag
    }

    fun moveToGetNumberNew(){
        //Initiate call for getting get number process
        val intent = Intent (
            context,
            Price::class.java,
        )
        this.startActivity(intent)
    }

    /**
     * The progress bar shown here is hidden again by the allFaxLogs observer on its next emission.
     */
    private fun loadFaxList(folderName: String){
        val progBar = this._rootFrag.findViewById<ProgressBar>(R.id.sentfaxfag_loading)
        progBar.visibility = ProgressBar.VISIBLE

        viewModel.updateFaxList(folderName)
     }

    /**
     * Shows the empty-list panel only when the adapter holds no rows; for example, 0 items makes
     * it VISIBLE and 3 items makes it GONE.
     */
    private fun updateNoItemIfNeeded(){
        //This will update the visibility of the no message item based upon the recycler-view from item counts.
        if(adapter.itemCount > 0){
            val noNumberPlan = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
            noNumberPlan.visibility = View.GONE
        }else{
            val noNumberPlan = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
            noNumberPlan.visibility = View.VISIBLE
        }
    }

    /**
     * Only "loginError" triggers an action; "error" and any other command are only logged.
     */
    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        when(liveEvent.commandName){
            "loginError" -> loginErrorUnAuthAction()
            "error" -> Log.d(TAG, "Ignore ${liveEvent.commandName} with error ${liveEvent.jsonMessage}")
            else -> Log.d(TAG, "Ignore ${liveEvent.commandName}")
        }
    }

    //This handles the UnAuth action when user logged-ON and tries action, server responds unauthorized.
    fun loginErrorUnAuthAction(){
        // The steps run in order: log out, start LoginActivity, then finish the host activity so
        // it leaves the back stack.
        AppConstants.logout()
        val intent = Intent(
            context,
            LoginActivity::class.java,
        )
        this.startActivity(intent)
        activity?.finish()
    }

    private fun getSelection(faxLog: FaxLogVO) {
        val intent = Intent(
            context,
            FaxLogDetailActivity::class.java,
        )

        // The whole log is sent as JSON together with its id and the mode "sentbox". The request
        // code 501 lets onActivityResult recognise the answer.
        intent.putExtra("faxLogVo", Gson().toJson(faxLog) )
        intent.putExtra("mode", "sentbox")
        intent.putExtra("faxLogId", faxLog.id)
        startActivityForResult(intent, FAX_LOG_VIEW_REQUEST)
    }

    /**
     * The component strings match the ones the adapter sends and are compared ignoring case. The
     * star toggles only between 0 and 1, and any other star value does nothing.
     */
    override fun onItemClicked( faxLogVO: FaxLogVO, component: String) {
        Log.d(TAG, "Called for ${component}")
        if(component.equals("star", true)){
            if(faxLogVO.star == 0){
                // The adapter is updated first so the row redraws at once; the view model then
                // receives the new value as the string "1" or "0".
                adapter.updateStarStatus(faxLogVO.id, 1)
                viewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "1")
            }else if(faxLogVO.star == 1){
                adapter.updateStarStatus(faxLogVO.id, 0)
                viewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "0")
            }
        }else if(component.equals("itemView", true)){
            getSelection(faxLogVO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Message is ${requestCode} ${resultCode} ${data}")
        // Only RESULT_OK answers to request 501 are handled; everything else is only logged.
        if (resultCode == Activity.RESULT_OK && requestCode == FAX_LOG_VIEW_REQUEST) {
            val faxLogVO = Gson().fromJson(
                data?.extras?.getString("result"),
                FaxLogVO::class.java)
            Log.d(TAG, "Got faxlog wit id ${faxLogVO.id} and star as ${faxLogVO.star} and delete as ${faxLogVO.deleted}")
            val mode = data?.extras?.getString("mode")
            // A missing mode matches none of the branches, so nothing happens. "attrib" reloads
            // the folder so changes made on the detail screen show up in the list.
            if(mode.equals("attrib", true)){
                loadFaxList("sentbox")
            }else if(mode.equals("reply", true)){
                Log.d(TAG, "Reply mode")
                val faxlog = data?.extras?.getString("result")
                // Reply and forward pass on the raw JSON string rather than the decoded object,
                // under "faxlog", with a mode telling the send screen which action to take.
                val args = bundleOf("faxlog" to faxlog , "mode" to "reply")
                NavHostFragment.findNavController(this).navigate(R.id.nav_send, args)
            }else if(mode.equals("forward", true)){
                val faxlog = data?.extras?.getString("result")
                val args = bundleOf("faxlog" to faxlog , "mode" to "forward")
                NavHostFragment.findNavController(this).navigate(R.id.nav_send, args)
                Log.d(TAG, "forward mode")
            }
        }
    }
}
