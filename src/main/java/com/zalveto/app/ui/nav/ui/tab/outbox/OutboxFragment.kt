/*
 * Shows the outbox list of fax logs and keeps a "fax sending" banner and the shared "isSending"
 * preference in step with it. onCreateView wires the list adapter and two InboxViewModel LiveData
 * observers, then asks the view model for phones and for the "outbox" folder; the results come
 * back through those observers. Tapping a row opens FaxLogDetailActivity with the log as JSON, and
 * the returned mode decides whether to reload or go to the send screen. While the fragment is
 * started it is registered on the default EventBus, so "FaxUpdate" messages can mark rows Sent or
 * SendingFailed without a reload.
 */
package com.zalveto.app.ui.nav.ui.tab.outbox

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
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.data.vo.FaxLogVO
import com.zalveto.app.data.vo.MessageEvent
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.faxlog.FaxLogDetailActivity
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.nav.ui.tab.inbox.InboxViewModel
import com.zalveto.app.ui.price.Price
import com.zalveto.app.util.AppConstants
import com.zalveto.app.util.SharedPreference
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class OutboxFragment : Fragment(), OnItemClickListener {

  private val TAG = "OutboxFragment"
  fun getTAG(): String {
    return TAG
  }

  private lateinit var faxViewModel  : InboxViewModel
  private lateinit var _rootFrag : View
  private lateinit var mSelectionTracker: SelectionTracker<String>;
  /**
   * Request code that onActivityResult checks before it reads the detail screen's result.
   */
  private val FAX_LOG_VIEW_REQUEST = 302;
  private lateinit var adapter : OutboxLogListAdapter

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {


     _rootFrag = inflater.inflate(R.layout.fragment_outbox, container, false)

    val recyclerView = _rootFrag.findViewById<RecyclerView>(R.id.fax_log_out_rc_view)
    adapter =  OutboxLogListAdapter(this);
    adapter.setFaxLogs(emptyList())
    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(context)
    faxViewModel = ViewModelProvider(this).get(InboxViewModel::class.java)
    // The progress bar is hidden at the end of this observer even when the value is null, so the
    // spinner shown by loadFaxList never stays up. Only the first log's status drives the banner:
    // [Sending, Sent] shows it, while [Sent, Sending] hides it.
    faxViewModel.allFaxLogs.observe(viewLifecycleOwner) {

      if (it != null){
        if( it.isEmpty()) {
          updateIsFaxSending(false)
        }
        else  if (it.get(0).status.equals("Sending")) {
          updateIsFaxSending(true)
        }
        else {
          updateIsFaxSending(false)
        }
        adapter.setFaxLogs(it)
        updateNoItemIfNeeded()
      }

      // Always remove the progress bar
      val progressBar  = _rootFrag.findViewById<ProgressBar>(R.id.faxfag_out_loading);
      progressBar?.visibility = View.GONE
    }

    // Events are handled only while the view lifecycle is active, so processLiveEvent can safely
    // look up views.
    faxViewModel.viewModelEventBridge.observe(
      viewLifecycleOwner
    ) { liveEvent -> liveEvent?.let { processLiveEvent(liveEvent)} }

    val noNumberMessage  = _rootFrag.findViewById<View>(R.id.no_number_message);
    noNumberMessage.setOnClickListener({
      moveToGetNumberNew()
    })

    val fab = _rootFrag.findViewById<FloatingActionButton>(R.id.fabOutbox)
    fab.setOnClickListener {
      findNavController().navigate(R.id.nav_send)
    }

    // Both requests run after the observers are attached, so their results reach the LiveData
    // handlers above.
    checkHasPhone()
    loadFaxList("outbox");
    return _rootFrag
  }

  fun moveToGetNumberOld() {
    findNavController().navigate(R.id.nav_number)
  }
    fun moveToGetNumberNew() {
        startActivity(Intent(context, Price::class.java))
    }

  private fun checkHasPhone() {
    faxViewModel.getAllPhones()
  }

  /**
   * Called after each list update, so the empty panel shows only when the adapter holds no rows.
   */
  private fun updateNoItemIfNeeded() {
    if( adapter.getItemCount() > 0 ) {
      val noFoundLayout = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
      noFoundLayout.visibility = View.GONE
    }
    else {
      val noFoundLayout = _rootFrag.findViewById<LinearLayout>(R.id.no_fax_item_panel)
      noFoundLayout.visibility = View.VISIBLE
    }
  }

  private fun selectionTrackerCode(recyclerView: RecyclerView) {
    val keyProvider  = OutboxLogListAdapter.StringItemKeyProvider(0, adapter)
    val itemDetailsLookup = OutboxLogListAdapter.StringItemDetailsLookup(recyclerView)
    val storageStrategy: StorageStrategy<String> = StorageStrategy.createStringStorage()
    mSelectionTracker = SelectionTracker
      .Builder<String>("faxout-selection-id",
        recyclerView,
        keyProvider,
        itemDetailsLookup,
        storageStrategy)
      .withOnItemActivatedListener { itemDetails, _ ->
        getSelection(itemDetails.position)
        true
      }
      .withSelectionPredicate(SelectionPredicates.createSelectSingleAnything())
      .build()

    mSelectionTracker.addObserver(object : SelectionTracker.SelectionObserver<Any>() {
      override fun onItemStateChanged(key: Any, selected: Boolean) {
        super.onItemStateChanged(key, selected)
        counterSection()
      }
    })
    adapter.setSelectionTracker(mSelectionTracker)
  }
  private fun counterSection(): Job {
    return GlobalScope.launch {
      if (mSelectionTracker.hasSelection()) {
        mSelectionTracker.clearSelection();
      }
    }
  }

  private fun getSelection(position: Int)  {
    getSelection(adapter.getItemWithPosition(position));
  }

  /**
   * Sends the whole log as JSON plus its id and the "outbox" mode. The result comes back to
   * onActivityResult under FAX_LOG_VIEW_REQUEST.
   */
  private fun getSelection(faxLog: FaxLogVO) {
    val intent = Intent(context, FaxLogDetailActivity::class.java);
    intent.putExtra("faxLogVo", Gson().toJson(faxLog));
    intent.putExtra("mode", "outbox");
    intent.putExtra("faxLogId", faxLog.id);
    startActivityForResult(intent, FAX_LOG_VIEW_REQUEST);
  }

  /**
   * Shows the spinner before the request. The allFaxLogs observer hides it again when data
   * arrives.
   */
  private fun loadFaxList(folder : String) {
    val progressBar  = _rootFrag.findViewById<ProgressBar>(R.id.faxfag_out_loading);
    progressBar.visibility = View.VISIBLE;
    faxViewModel.updateFaxList(folder);
  }

  /**
   * Runs commands that the view model sends through viewModelEventBridge. The "phones" command
   * expects jsonMessage to be a List<UserPhone>; an empty list shows the "get a number" prompt.
   * This code only ever makes that prompt visible and never hides it. Any other command, "error"
   * included, is only logged.
   */
  private fun processLiveEvent(liveEvent : ViewModelEventBridge<Any>) {
    when (liveEvent.commandName) {
      "loginError" -> {
        loginErrorUnAuthAction()
      }
      "phones" ->  {
        val phones = liveEvent.jsonMessage as List<UserPhone>;
        if (phones.isNullOrEmpty() || phones.size <= 0) {
          val noNumberMessage  = view!!.findViewById<View>(R.id.no_number_message);
          noNumberMessage.visibility = View.VISIBLE
        }
      }
      "error" -> {
        Log.d(TAG, "Ignore " + liveEvent.commandName + " with error " + liveEvent.jsonMessage)
      }

      else -> Log.d(TAG, "Ignore " + liveEvent.commandName)

    }
  }

  /**
   * Clears the login state, opens LoginActivity and finishes the host activity so it is not left
   * on the back stack.
   */
  fun loginErrorUnAuthAction() {
    AppConstants.logout();
    startActivity(Intent(context, LoginActivity::class.java))
    activity?.finish()
  }

  /**
   * The adapter reports which part of a row was tapped. A "star" tap flips star between 0 and 1,
   * first in the adapter so the row changes at once, then through the view model as the string "1"
   * or "0". Star values other than 0 or 1 are left as they are.
   */
  override fun onItemClicked(faxLogVO: FaxLogVO, component: String) {
    Log.d(TAG, "Called for " + component);
    if (component.equals("star", true)) {
      if (faxLogVO.star == 0 ) {
        // Update Star
        adapter.updateStarStatus(faxLogVO.id, 1)
        faxViewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "1");
      }
      else if (faxLogVO.star == 1) {
        // Update Star
        adapter.updateStarStatus(faxLogVO.id, 0)
        faxViewModel.updateFaxAttributeStatus(faxLogVO.id, "star", "0");
      }
    }
    else if (component.equals("itemView", true)) {
      getSelection(faxLogVO);
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    Log.d(TAG, "Message is $requestCode $resultCode $data")
    // Nothing happens unless the detail screen returned RESULT_OK for this request code. Kotlin's
    // nullable equals with ignoreCase gives false for a null mode, so a missing mode matches no
    // branch.
    if ( resultCode == Activity.RESULT_OK && requestCode == FAX_LOG_VIEW_REQUEST) {
      val gson = Gson();
      val faxLogVOReceived = gson.fromJson(data?.getExtras()?.getString("result"), FaxLogVO::class.java)
      Log.d(TAG, "Got faxlog wit id " + faxLogVOReceived.id + " and star as " + faxLogVOReceived.star + " and delete as " + faxLogVOReceived.deleted);

      val mode = data?.getExtras()?.getString("mode");
      // "attrib" means the detail screen changed something such as the star or deleted flag, so
      // the whole outbox is fetched again rather than patched.
      if (mode.equals("attrib", true)) {
        Log.d(TAG, "attrib mode")
        loadFaxList("outbox");
      }
      else if (mode.equals("reply", true)) {
        Log.d(TAG, "Reply mode");
        val faxlog  = data?.getExtras()?.getString("result");
        // The raw JSON string from the result goes to the send screen unchanged, tagged with the
        // mode that tells it to build a reply.
        val bundle =  bundleOf("faxlog" to faxlog, "mode" to "reply")
        findNavController().navigate(R.id.nav_send, bundle);
      }
      else if (mode.equals("forward", true)) {
        val faxlog  = data?.getExtras()?.getString("result");
        val bundle =  bundleOf("faxlog" to faxlog, "mode" to "forward")
        findNavController().navigate(R.id.nav_send, bundle)
        Log.d(TAG, "forward mode")
      }
    }
  }
  /**
   * A true value stores the flag and shows the banner. A false value removes the key instead of
   * storing false.
   */
  private fun updateIsFaxSending(isSending: Boolean) {
    val sharedPreference = SharedPreference(requireContext())
    if (isSending) {
    sharedPreference.save("isSending", true)
    val faxView = _rootFrag.findViewById<View>(R.id.fax_sending_in_progress_outBox);
    faxView.visibility = View.VISIBLE
    }
    else {
      sharedPreference.removeValue("isSending")
      val faxView = _rootFrag.findViewById<View>(R.id.fax_sending_in_progress_outBox);
      faxView.visibility = View.GONE
     }

  }
  /**
   * Only acts when faxType is "Outbox" and faxStatus is "Sent" or "SendingFailed", compared
   * case-insensitively. org.json optString returns an empty string for a missing key, so updates
   * without these fields fall through. Both handled statuses clear the sending flag, hide the
   * banner and update the matching row by faxLogId.
   */
  private fun receiveFaxUpdateEvent(faxUpdate: JSONObject) {
    val sharedPreference = SharedPreference(requireContext())
    if ("Outbox".equals(faxUpdate.optString("faxType"), true)){
      if ( "Sent".equals(faxUpdate.optString("faxStatus"), true)) {
        sharedPreference.removeValue("isSending")
        val faxView = _rootFrag.findViewById<View>(R.id.fax_sending_in_progress_outBox);
        faxView.visibility = View.GONE

        val faxlogId = faxUpdate.optString("faxLogId");
        adapter.updateFaxSentStatus(faxlogId, "Sent");
      }
      else if ("SendingFailed".equals(faxUpdate.optString("faxStatus"), true)) {
        sharedPreference.removeValue("isSending")
        val faxView = _rootFrag.findViewById<View>(R.id.fax_sending_in_progress_outBox);
        faxView.visibility = View.GONE

        val faxlogId = faxUpdate.optString("faxLogId");
        adapter.updateFaxSentStatus(faxlogId, "SendingFailed");
      }
    }
  }
  /**
   * ThreadMode.MAIN delivers the event on the main thread, which the view and adapter changes in
   * receiveFaxUpdateEvent need. The message must be JSON text, or the JSONObject constructor
   * throws.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun eventBusEventReceived(event: MessageEvent) {
    if (event.type.equals("FaxUpdate", true)) {
      val message = JSONObject(event.message);
      receiveFaxUpdateEvent(message);
    }
  }

  /**
   * Subscribing in onStart and unsubscribing in onStop means fax updates reach this fragment only
   * while it is started. _rootFrag has already been set by then.
   */
  override fun onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  override fun onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }
}
