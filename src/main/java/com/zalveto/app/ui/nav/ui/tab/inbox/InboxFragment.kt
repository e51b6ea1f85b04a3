/*
 * Shows the user's inbox fax list, its loading spinner and two empty-state panels, and sends taps
 * on the list to the detail screen, to a star toggle or to the send screen. Creating the view
 * wires the adapter and view model observers and then asks the view model for phones and for the
 * "inbox" folder. Results come back through two LiveData streams: the fax list, and a
 * command-named event bridge for phones and errors. The detail screen's result then decides
 * whether to reload the list or navigate to the send screen with the returned fax.
 */
package com.zalveto.app.ui.nav.ui.tab.inbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.OnItemActivatedListener
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalveto.app.R
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.data.vo.FaxLogVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.faxlog.FaxLogDetailActivity
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.price.Price
import com.zalveto.app.util.AppConstants
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InboxFragment : Fragment(), OnItemClickListener {
    val TAG: String = "InboxFragment"
    private lateinit var _rootFrag: View
    private lateinit var faxViewModel: InboxViewModel

    /**
     * Request code passed to startActivityForResult when opening a fax; onActivityResult only acts
     * on results that carry this code.
     */
    private val FAX_LOG_VIEW_REQUEST = 301

    /**
     * Assigned only inside selectionTrackerCode, so it must run before counterSection reads it.
     */
    private lateinit var mSelectionTracker: SelectionTracker<String>

    private lateinit var adapter: InboxLogListAdapter


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        _rootFrag = inflater.inflate(R.layout.fragment_inbox, container, false)

        val recyclerView = _rootFrag.findViewById<RecyclerView>(R.id.fax_log_rc_view)
        adapter = InboxLogListAdapter(this)
        // Starting with an empty list gives the adapter a list to work with before the first
        // LiveData emission arrives.
        adapter.setFaxLogs(mutableListOf())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        faxViewModel = ViewModelProvider(this).get(InboxViewModel::class.java)

        // Every emission, even a null one, hides the spinner that loadFaxList showed. Only a
        // non-null list replaces the adapter data and updates the empty panel.
        faxViewModel.allFaxLogs.observe(viewLifecycleOwner, Observer { faxLogs ->
            faxLogs?.let {
                adapter.setFaxLogs(faxLogs.toMutableList())
                updateNoItemIfNeeded()
            }
            val loader = _rootFrag.findViewById<ProgressBar>(R.id.faxfag_loading)
            loader?.visibility = View.GONE
        })

        faxViewModel.viewModelEventBridge.observe(viewLifecycleOwner, Observer { liveEvent ->
            liveEvent?.let { processLiveEvent(liveEvent) }
        })

        // Tapping the "no number" panel opens the Price screen.
        val noNumberPanel = _rootFrag.findViewById<View>(R.id.no_number_message)
        noNumberPanel.setOnClickListener {
            moveToGetNumberNew()

        }

        val fab = _rootFrag.findViewById<FloatingActionButton>(R.id.fabInbox)
        fab.setOnClickListener {
            NavHostFragment.findNavController(this).navigate(R.id.nav_send)
        }


        // Both calls go through faxViewModel, so they must stay after its assignment; a lateinit
        // read before that would throw.
        checkHasPhone()
        loadFaxList("inbox")

        setHasOptionsMenu(true);
        return _rootFrag
    }

    fun moveToGetNumberOld() {
        NavHostFragment.findNavController(this).navigate(R.id.nav_number)
    }

    fun moveToGetNumberNew() {
        val intent = Intent(context, Price::class.java)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_refresh_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // A manual refresh shows the spinner again until the next list emission hides it.
            R.id.action_refreshInbox -> {
                loadFaxList("inbox")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called only after the adapter gets a new list. For example, zero items shows the "no fax"
     * panel and three items hides it.
     */
    private fun updateNoItemIfNeeded() {
        if (adapter.itemCount > 0) {
            val noFaxPanel = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
            noFaxPanel.visibility = View.GONE
        } else {
            val noFaxPanel = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
            noFaxPanel.visibility = View.VISIBLE
        }
    }

    // The phone list comes back as a "phones" event on the view model's event bridge
    private fun checkHasPhone() {
        faxViewModel.getAllPhones()
    }

    /**
     * The folder name is passed straight to the view model. The spinner stays visible until
     * allFaxLogs emits.
     */
    private fun loadFaxList(folder: String) {
        val loader = _rootFrag.findViewById<ProgressBar>(R.id.faxfag_loading)
        loader.visibility = View.VISIBLE
        faxViewModel.updateFaxList(folder)
    }

    /**
     * Builds a single-selection tracker keyed by String. Activating an item opens its detail
     * screen, and any change in item state clears the selection, so rows never stay selected.
     */
    private fun selectionTrackerCode(recyclerView: RecyclerView) {
        mSelectionTracker = SelectionTracker.Builder<String>(
                "faxin-selection-id",
                recyclerView,
                InboxLogListAdapter.StringItemKeyProvider(ItemKeyProvider.SCOPE_MAPPED, adapter),
                InboxLogListAdapter.StringItemDetailsLookup(recyclerView),
                StorageStrategy.createStringStorage()
        ).withOnItemActivatedListener(object : OnItemActivatedListener<String> {
            override fun onItemActivated(item: ItemDetailsLookup.ItemDetails<String>,
                                         e: MotionEvent): Boolean {
                getSelection(item.position)
                return true
            }
        }).withSelectionPredicate(SelectionPredicates.createSelectSingleAnything())
                .build()

        mSelectionTracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onItemStateChanged(key: String, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                counterSection()
            }
        })

        adapter.setSelectionTracker(mSelectionTracker)

    }

    private fun counterSection(): Job = GlobalScope.launch {

        if (mSelectionTracker.hasSelection()) {
            mSelectionTracker.clearSelection()
        }
    }

    private fun getSelection(position: Int) {
    // Maps an adapter position to its fax entry and opens it through the FaxLogVO overload.
    getSelection(adapter.getItemWithPosition(position))
    }

    /**
     * The detail screen gets the whole entry as Gson JSON, the "inbox" mode and the id separately.
     * What it returns is handled in onActivityResult.
     */
    private fun getSelection(faxLog: FaxLogVO) {
        val intent = Intent(context, FaxLogDetailActivity::class.java)
        intent.putExtra("faxLogVo", Gson().toJson(faxLog))
        intent.putExtra("mode", "inbox")
        intent.putExtra("faxLogId", faxLog.id)
        startActivityForResult(intent, FAX_LOG_VIEW_REQUEST)
    }

    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        // Commands are matched exactly. Unknown commands and "error" events are only logged.
        when (liveEvent.commandName) {
            "phones" -> {
                val data = liveEvent.jsonMessage as List<UserPhone>
                // An empty phone list shows the "no number" panel. A non-empty list leaves the
                // panel as it is.
                if (data.size <= 0) {
                    val noNumber = requireView().findViewById<View>(R.id.no_number_message)
                    noNumber.visibility = View.VISIBLE
                }
            }
            "loginError" -> loginErrorUnAuthAction()
            "error" -> Log.d(TAG, "Ignore ${liveEvent.commandName} with error ${liveEvent.jsonMessage}")
            else -> Log.d(TAG, "Ignore ${liveEvent.commandName}")
        }
    }

    /**
     * Clears the login state through AppConstants, opens the login screen and finishes the hosting
     * activity.
     */
    fun loginErrorUnAuthAction() {
        AppConstants.logout()
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        activity?.finish()
    }

    /**
     * The component string is matched without regard to case. Values other than "star" or
     * "itemView" do nothing.
     */
    override fun onItemClicked(faxLogVO: FaxLogVO, component: String) {
        Log.d(TAG, "Called for $component")
        // Toggles the star: 0 becomes 1 and 1 becomes 0, both in the adapter row and through the
        // view model as the string "1" or "0". Any other star value is left alone.
        if (component.equals("star", true)) {
            if (faxLogVO.star == 0) {
                adapter.updateStarStatus(faxLogVO.id, 1)
                faxViewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "1")
            } else if (faxLogVO.star == 1) {
                adapter.updateStarStatus(faxLogVO.id, 0)
                faxViewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "0")
            }

        } else if (component.equals("itemView", true)) {
            // Only unread entries are marked read, and only in the adapter. The detail screen
            // opens either way.
            if (faxLogVO.read == 0) {
                adapter.updateReadStatus(faxLogVO.id)
            }
            getSelection(faxLogVO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Message is $requestCode $resultCode $data")

        // Results other than RESULT_OK from the fax detail request are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FAX_LOG_VIEW_REQUEST) {
                val gson = Gson()
                val faxObj = data?.extras?.getString("result")
                val faxLog = gson.fromJson(faxObj, FaxLogVO::class.java)
                Log.d(TAG, "Got faxlog wit id ${faxLog.id} and star as ${faxLog.star} and delete as ${faxLog.deleted}")

                val mode = data?.extras?.getString("mode")
                // A null mode matches none of the branches, so nothing happens after logging.
                // "attrib" means an attribute changed, so the inbox is reloaded from the view
                // model.
                if (mode.equals("attrib", true)) {
                    Log.d(TAG, "attrib mode")
                    loadFaxList("inbox")
                } else if (mode.equals("reply", true)) {
                    Log.d(TAG, "Reply mode")
                    val faxObjLog = data?.extras?.getString("result")
                    // The returned JSON is forwarded unparsed to the send screen under "faxlog",
                    // together with the mode that screen should use.
                    val args = bundleOf("faxlog" to faxObjLog, "mode" to "reply")
                    NavHostFragment.findNavController(this).navigate(R.id.nav_send, args)

                } else if (mode.equals("forward", true)) {
                    val faxObjLog = data?.extras?.getString("result")
                    // Same as reply but with mode "forward". Both paths reuse the nav_send
                    // destination that the FAB opens without arguments.
                    val args = bundleOf("faxlog" to faxObjLog, "mode" to "forward")
                    NavHostFragment.findNavController(this).navigate(R.id.nav_send, args)
                    Log.d(TAG, "forward mode")
                }
            }
        }
    }

}
