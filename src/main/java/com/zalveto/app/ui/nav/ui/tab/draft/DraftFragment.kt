/*
 * Lists saved draft faxes and lets the user delete or reopen them. onCreateView attaches a
 * DraftListAdapter and observes two things on DraftViewModel: allDraftLogs, which replaces the
 * shown list, and the event bridge, which only logs commands. It then asks the view model to
 * refresh. The adapter calls onItemClicked with a component name: "remove" deletes the draft from
 * both the adapter and the view model, and "itemView" opens the send destination with the draft as
 * JSON. After each list change, updateNoItemIfNeeded shows the empty-state panel only when the
 * adapter holds no items.
 */
package com.zalveto.app.ui.nav.ui.tab.draft

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R
import com.zalveto.app.data.domain.DraftFax
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.google.gson.Gson

class DraftFragment : Fragment(), OnItemClickListener {
    private lateinit var _rootFrag: View
    private lateinit var viewModel: DraftViewModel
    private lateinit var adapter: DraftListAdapter

    val TAG = "DraftFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_draft, container, false)
        _rootFrag = view;

        val recyclerView = view.findViewById<RecyclerView>(R.id.draft_log_rc_view)

        adapter = DraftListAdapter(this);
        // The adapter shows an empty list until the first allDraftLogs value replaces it.
        adapter.setItemList(ArrayList())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        viewModel = ViewModelProvider(this).get(DraftViewModel::class.java)
        viewModel.allDraftLogs.observe(
            viewLifecycleOwner
        ) { draftLogs ->
            if (draftLogs != null) {
                // A null emission is skipped, so the current list and panel state stay unchanged.
                adapter.setItemList(draftLogs.toMutableList())
                updateNoItemIfNeeded()
            }
        }
        viewModel.viewModelEventBridge
            .observe(viewLifecycleOwner) { liveEvent: ViewModelEventBridge<Any>? ->
                if (liveEvent != null) {
                    processLiveEvent(liveEvent);
                }
            }
        // Runs after both observers are attached, so the refreshed drafts reach the screen through
        // the allDraftLogs observer above.
        loadItemList()
        return view
    }

    private fun updateNoItemIfNeeded() {
        if (adapter.getItemCount() > 0) {
            _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel).visibility = View.GONE;
        }
        else {
            _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel).visibility = View.VISIBLE;
        }
    }

    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        when (liveEvent.commandName) {
            "error" -> Log.d(
                TAG,
                "Ignore " + liveEvent.commandName + " with error " + liveEvent.jsonMessage
            )
            // Login errors are dropped silently
            "loginError" -> {}
            else -> Log.d(TAG, "Ignore " + liveEvent.commandName)
        }
    }

    private fun loadItemList() {
        viewModel.updateDraftList()
    }

    override fun onItemClicked(draftFax: DraftFax, component: String) {
        Log.d(TAG, draftFax.id + " with component as " + component)
        // The true flag makes the match ignore case, so "Remove" also matches; any other component
        // only produces the log line.
        if (component.equals("remove", true)) {
            // Removing the item from the adapter first lets updateNoItemIfNeeded count the
            // shortened list at once; any later allDraftLogs emission replaces the list again.
            adapter.removeItem(draftFax.id)
            viewModel.deleteDraft(draftFax.id)
            updateNoItemIfNeeded();
        }
        else if (component.equals("itemView", true)) {
            // The draft goes to nav_send as a JSON string under "draftFax", with "mode" set to
            // "draft", for that destination to read back.
            val bundle = bundleOf("draftFax" to  Gson().toJson(draftFax), "mode" to "draft")
            NavHostFragment.findNavController(this).navigate(R.id.nav_send, bundle)
        }
    }
}
