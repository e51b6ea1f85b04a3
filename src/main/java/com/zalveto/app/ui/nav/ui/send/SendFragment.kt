/*
 * Runs the send-fax screen. The screen holds a list of text and file items in SendItemListAdapter,
 * a to-number field, and a spinner of the user's from numbers that is filled when the view model
 * answers with a "phones" event. The fragment's arguments prefill the form once the view exists: a
 * draft restores its id, number and items; a reply fills in the other party; a forward asks the
 * view model to download the fax file, which comes back as a "download-file-complete" event and is
 * added as a file item. Sending, deleting drafts and download errors all report through the view
 * model's event bridge to processLiveEvent. The contact, text and file pickers return through
 * onActivityResult, told apart by request code.
 */
package com.zalveto.app.ui.nav.ui.send

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.R
import com.zalveto.app.data.domain.DraftFax
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.data.vo.ContactVO
import com.zalveto.app.data.vo.FaxLogVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.ui.contact.ContactSelectActivity
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.preview.FilePreviewActivity
import com.zalveto.app.util.AppConstants
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLConnection
import java.util.Date
import java.util.UUID

/**
 * Sends a fax of text and file items from one of the user's numbers, or saves it as a draft.
 * Arguments: none for a new fax; "mode" "reply" or "forward" with "faxlog" (a FaxLogVO as JSON);
 * "mode" "draft" with "draftFax" (a DraftFax as JSON).
 */
class SendFragment : Fragment(), OnItemClickListener {
    val TAG = "SendFragment"
    private lateinit var _rootFrag: View
    private lateinit var viewModel: SendViewModel
    private lateinit var adapter: SendItemListAdapter
    /**
     * These request codes are matched in onActivityResult, so each started screen needs its own
     * value.
     */
    private val CONTACT_SELECT_REQUEST = 401
    private val ADD_TEXT_REQUEST = 402
    private val ADD_FILE_REQUEST = 403
    /** A new fax gets a new draft id; a draft keeps its own, so saving again updates it. */
    private var draftId: String = UUID.randomUUID().toString()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Every later view lookup, including the ones in applyArguments and the click handlers,
        // goes through this root.
        _rootFrag = inflater.inflate(R.layout.fragment_send, container, false)

        val recyclerView = _rootFrag.findViewById<RecyclerView>(R.id.send_items_rc_view)
        // The adapter must exist before applyArguments, which adds draft items to it.
        adapter = SendItemListAdapter(this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        viewModel = ViewModelProvider(this).get(SendViewModel::class.java)
        // The observer is tied to the view's lifecycle, so events stop arriving once the view is
        // destroyed, even if the view model lives on.
        viewModel.viewModelEventBridge.observe(viewLifecycleOwner, Observer { liveEvent ->
            liveEvent?.let { processLiveEvent(liveEvent) }
        })

        _rootFrag.findViewById<ImageView>(R.id.send_select_contact).setOnClickListener {
            startActivityForResult(Intent(context, ContactSelectActivity::class.java), CONTACT_SELECT_REQUEST)
        }
        _rootFrag.findViewById<Button>(R.id.send_add_text).setOnClickListener {
            startActivityForResult(Intent(context, AddTextActivity::class.java), ADD_TEXT_REQUEST)
        }
        _rootFrag.findViewById<Button>(R.id.send_add_file).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            // The broad type together with EXTRA_MIME_TYPES limits the picker to images and PDFs;
            // CATEGORY_OPENABLE asks for URIs that addPickedFile can open as a stream.
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, ADD_FILE_REQUEST)
        }
        _rootFrag.findViewById<Button>(R.id.send_fax_btn).setOnClickListener { sendFax() }
        _rootFrag.findViewById<Button>(R.id.send_save_draft).setOnClickListener { saveDraft() }

        // The from numbers come back as a "phones" event.
        viewModel.getAllPhones()
        // This runs last, after the adapter, the view model and its observer are in place.
        applyArguments()
        return _rootFrag
    }

    private fun applyArguments() {
        // With no arguments or no mode this is a new fax, and it keeps its random draftId.
        val mode = arguments?.getString("mode") ?: return
        val toView = _rootFrag.findViewById<EditText>(R.id.send_to_number)
        if (mode.equals("draft", true)) {
            val draftFax = Gson().fromJson(arguments?.getString("draftFax"), DraftFax::class.java)
            // Taking over the draft's id means a later save updates this draft and the delete
            // after sending removes it.
            draftId = draftFax.id
            toView.setText(draftFax.phoneNumber)
            // A missing files value counts as an empty list. Each element is a stored item with
            // its strKey, so keys and content come back unchanged.
            val files = JSONArray(draftFax.files ?: "[]")
            for (i in 0 until files.length()) adapter.addItem(files.getJSONObject(i))
        } else {
            val faxLog = Gson().fromJson(arguments?.getString("faxlog"), FaxLogVO::class.java)
            if (mode.equals("reply", true)) {
                // The other party: the sender of a received fax, the recipient of a sent one.
                toView.setText(if ("Inbox".equals(faxLog.folder, true)) faxLog.phoneFrom else faxLog.phoneTo)
            } else if (mode.equals("forward", true) && faxLog.fileURL != null) {
                // A millisecond timestamp keeps the names of successive downloads apart in the
                // app's files folder.
                val fileName = "fax-download-" + Date().time + ".pdf"
                viewModel.downloadFaxFile(faxLog.fileURL!!, requireContext().filesDir.absolutePath, fileName)
            }
        }
    }

    /**
     * Each item gets a fresh random strKey, which the adapter uses for lookup and removal. The
     * contentKey is "fullPath" for files and "fullContent" for text.
     */
    private fun addItem(type: String, title: String?, contentKey: String, content: String) {
        adapter.addItem(
            JSONObject().put("strKey", UUID.randomUUID().toString()).put("title", title)
                .put("type", type).put(contentKey, content)
        )
    }

    /** Copies the picked image or PDF into the app's files, so the item has a path to send. */
    private fun addPickedFile(uri: Uri) {
        val resolver = requireContext().contentResolver
        // The type comes from the resolver, or is guessed from the URI path when the resolver has
        // none.
        val mimeType = resolver.getType(uri) ?: URLConnection.guessContentTypeFromName(uri.path)
        // Only an exact application/pdf type gets .pdf; everything else is saved as .jpg.
        // onItemClicked later picks the preview type from this extension.
        val extension = if ("application/pdf" == mimeType) ".pdf" else ".jpg"
        val file = File(requireContext().filesDir, "send-" + Date().time + extension)
        // The nested use blocks close both streams even when the copy throws.
        resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        addItem("file", uri.lastPathSegment, "fullPath", file.absolutePath)
    }

    private fun sendFax() {
        val toView = _rootFrag.findViewById<EditText>(R.id.send_to_number)
        val toPhone = toView.text.toString().trim()
        // Both checks run before returning, so a missing number and an empty list are reported
        // together.
        var anyError = false
        if (toPhone.isEmpty()) {
            toView.error = getString(R.string.form_required_field)
            anyError = true
        }
        if (adapter.itemCount == 0) {
            Toast.makeText(context, "Add a text or a file", Toast.LENGTH_LONG).show()
            anyError = true
        }
        if (anyError) return
        // The from number is empty when the spinner has no selection, for example before the
        // "phones" event arrives or when the user has no numbers.
        val fromPhone = _rootFrag.findViewById<Spinner>(R.id.send_from_spinner).selectedItem?.toString() ?: ""
        // This passes the adapter's own item list, not a copy.
        viewModel.sendFax(JSONObject().put("toPhone", toPhone).put("fromPhone", fromPhone), adapter.getItemList())
    }

    private fun saveDraft() {
        val draftFax = DraftFax(draftId)
        draftFax.phoneNumber = _rootFrag.findViewById<EditText>(R.id.send_to_number).text.toString().trim()
        // The items are serialized as a JSON array string, the same form applyArguments parses
        // back.
        draftFax.files = JSONArray(adapter.getItemList()).toString()
        viewModel.saveOrUpdateDraft(draftFax)
        // The toast is shown right after the call, not when the save completes.
        Toast.makeText(context, "Draft saved", Toast.LENGTH_LONG).show()
    }

    private fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
        when (liveEvent.commandName) {
            "phones" -> {
                // Phones without a number are dropped from the spinner.
                val phones = (liveEvent.jsonMessage as List<UserPhone>).mapNotNull { it.phoneNumber }
                _rootFrag.findViewById<Spinner>(R.id.send_from_spinner).adapter =
                    ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, phones)
            }
            "download-file-complete" -> {
                val fileJson = liveEvent.jsonMessage as JSONObject
                addItem("file", fileJson.optString("fileName"), "fullPath", fileJson.optString("fileFullPath"))
            }
            "faxSend" -> {
                val response = liveEvent.jsonMessage as JSONObject
                Toast.makeText(context, "Fax " + response.optString("status"), Toast.LENGTH_LONG).show()
                // The screen is left once the draft (if this fax was one) is deleted, since leaving
                // clears the view model and would cancel the delete.
                viewModel.deleteDraft(draftId).invokeOnCompletion {
                    // The completion can arrive after the fragment is detached; isAdded keeps
                    // popBackStack from running then.
                    if (isAdded) NavHostFragment.findNavController(this).popBackStack()
                }
            }
            "loginError" -> loginErrorUnAuthAction()
            "error", "error-download-file" -> {
                Log.d(TAG, "${liveEvent.commandName} with error ${liveEvent.jsonMessage}")
                Toast.makeText(context, "Error, please try again", Toast.LENGTH_LONG).show()
            }
            else -> Log.d(TAG, "Ignore ${liveEvent.commandName}")
        }
    }

    fun loginErrorUnAuthAction() {
        // The stored logged-in user is cleared before the login screen opens, and the hosting
        // activity is finished.
        AppConstants.logout()
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        activity?.finish()
    }

    override fun onItemClicked(itemId: String, component: String) {
        Log.d(TAG, "$itemId with component as $component")
        // Taps on a key no longer in the list are ignored.
        val item = adapter.getItemByKey(itemId) ?: return
        if (component.equals("remove", true)) {
            adapter.removeItem(itemId)
        } else if (component.equals("itemView", true) && item.getString("type") == "file") {
            val filePath = item.getString("fullPath")
            val intent = Intent(context, FilePreviewActivity::class.java)
            intent.putExtra("mode", "singleFileDisk")
            intent.putExtra("filePath", filePath)
            // A path ending in .pdf, in any case, previews as a PDF; anything else previews as an
            // image.
            intent.putExtra("fileType", if (filePath.endsWith(".pdf", true)) "pdf" else "image")
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Message is $requestCode $resultCode $data")
        // Cancelled picks and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            CONTACT_SELECT_REQUEST -> {
                // The contact picker returns the chosen contact as JSON in the "result" extra.
                val contact = Gson().fromJson(data.getStringExtra("result"), ContactVO::class.java)
                _rootFrag.findViewById<EditText>(R.id.send_to_number).setText(contact.phoneNumber)
            }
            ADD_TEXT_REQUEST -> {
                val text = data.getStringExtra("result")
                // Empty text is not added; non-empty text serves as both the item's title and its
                // content.
                if (!text.isNullOrEmpty()) addItem("text", text, "fullContent", text)
            }
            ADD_FILE_REQUEST -> data.data?.let { addPickedFile(it) }
        }
    }
}
