/*
 * Builds the share screen: onCreateView gets the ShareViewModel scoped to this fragment, inflates
 * the layout and wires two buttons. One button opens a system chooser for a plain-text share, and
 * the other turns on sending mode. Sending mode is stored as a boolean under "isSending" in
 * SharedPreference and shown with the faxSendingBar progress bar. enableSendingMode and
 * clearSendingMode change the stored flag and the bar together. Every method that touches the bar
 * finds it through _rootFrag, so onCreateView must have run first.
 */
package com.zalveto.app.ui.nav.ui.share

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zalveto.app.R
import com.zalveto.app.data.vo.MessageEvent
import com.zalveto.app.util.SharedPreference
import org.greenrobot.eventbus.EventBus

class ShareFragment : Fragment() {

  private lateinit var shareViewModel: ShareViewModel
  /**
   * Holds the view inflated in onCreateView; because it is lateinit, reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var _rootFrag: View

  val TAG = "ShareFragment"

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    shareViewModel =
            ViewModelProvider(this).get(ShareViewModel::class.java)
    val root = inflater.inflate(R.layout.fragment_share, container, false)
    _rootFrag = root
    shareViewModel.text.observe(viewLifecycleOwner) {
    }
    root.findViewById<Button>(R.id.shareButton).setOnClickListener {
      shareIt()
    }

    root.findViewById<Button>(R.id.testButton).setOnClickListener {
      enableSendingMode()
    }
    return root
  }

  fun shareIt() {
    val sendIntent: Intent = Intent().apply {
      action = Intent.ACTION_SEND
      putExtra(Intent.EXTRA_TEXT, "The Easiest, Most Secure & Reliable Online Fax Service\n https://fax-service.example")
      type = "text/plain"
    }

    // The chooser lists every app that accepts text/plain instead of opening a default handler,
    // and the null title keeps the chooser's own heading.
    val shareIntent = Intent.createChooser(sendIntent, null)
    startActivity(shareIntent)
  }

  private fun sendEventBusMessage() {
    EventBus.getDefault().post(MessageEvent("FaxUpdate", "Hello world"))
  }

  private fun firstLoad(): Unit {
    // A missing key reads as false, so both a cleared flag and a key never saved mean not sending.
    val isSending = SharedPreference(requireContext()).getValueBoolean("isSending", false);
    if (isSending) {
      val faxSendingBar = _rootFrag.findViewById<ProgressBar>(R.id.faxSendingBar);
      faxSendingBar.visibility = View.VISIBLE;
    }
  }

  public fun enableSendingMode() {
    SharedPreference(requireContext()).save("isSending", true)
    val faxSendingBar = _rootFrag.findViewById<ProgressBar>(R.id.faxSendingBar);
    faxSendingBar.visibility = View.VISIBLE;
  }

  public fun clearSendingMode() {
    // The key is removed rather than set to false; with firstLoad's default of false, both read as
    // not sending.
    SharedPreference(requireContext()).removeValue("isSending")
    val faxSendingBar = _rootFrag.findViewById<ProgressBar>(R.id.faxSendingBar);
    faxSendingBar.visibility = View.GONE;
  }

}
