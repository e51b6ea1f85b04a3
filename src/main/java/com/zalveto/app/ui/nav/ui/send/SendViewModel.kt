/*
 * Backs the send screen. It uploads a fax as a multipart request, reads the user's phones, and
 * saves or deletes draft faxes through DAOs. Every outcome is posted to one LiveData, tagged with
 * a string key such as faxSend, loginError, error or phones, so the screen must observe it and
 * switch on that key.
 */
package com.zalveto.app.ui.nav.ui.send

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.zalveto.app.data.domain.DraftFax
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.FaxDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.network.NetworkCall
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date

class SendViewModel (application: Application): AndroidViewModel(application) {
    val TAG = "SendViewModel"

    /**
     * A single channel shared by every operation. Each post replaces the previous value, so a late
     * observer sees only the latest event.
     */
    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    private val userDao: UserDao
    private val faxDao: FaxDao

    /**
     * The DAOs are fetched once, when the view model is constructed, from the database instance.
     */
    init {
        val instance = AppDatabase.getInstance(application, viewModelScope)
        userDao = instance.userDao()
        faxDao = instance.faxDao()
    }

    /**
     * faxobj needs toPhone and fromPhone. Each item needs a type, plus fullPath for file or
     * fullContent for text, and getString throws if a key is absent. With no logged-in user,
     * nothing is sent or posted.
     */
    fun sendFax(
        faxobj: JSONObject,
        faxItems: ArrayList<JSONObject>
    ) {
        val textArray = JSONArray()
        val loggedInUser = AppConstants.loggedInUser
        loggedInUser?.let {user ->
            val anRequestBuilder =
                ANRequest.MultiPartBuilder(AppConstants.BASE_URL + "api/user/sendfax")
            anRequestBuilder.addMultipartParameter("toPhone", faxobj.getString("toPhone"))
            anRequestBuilder.addMultipartParameter("fromPhone", faxobj.getString("fromPhone"))
            anRequestBuilder.addHeaders("Authorization", "Bearer ${user.authToken}")
            // For items [file a.pdf, text "Hi", text "Bye"], the request gets one files part and a
            // text parameter {"textArray":["Hi","Bye"]}. Items of other types are skipped, and
            // with no text items the text parameter is omitted.
            faxItems.forEach {
                when (it.getString("type")) {
                    "file" -> {
                        anRequestBuilder.addMultipartFile("files", File(it.getString("fullPath")))
                    }
                    "text" -> {
                        textArray.put(it.getString("fullContent"))
                    }
                }
            }
            if (textArray.length() > 0) {
                val text = JSONObject().put("textArray", textArray)
                anRequestBuilder.addMultipartParameter("text", text.toString())
            }
            val anRequest = anRequestBuilder.build()

            // Upload progress is currently ignored
            anRequest.setUploadProgressListener { bytesUploaded, totalBytes ->
            }

            // The response must carry faxLogId and status strings, or getString throws before the
            // event is posted.
            anRequest.getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d(
                        TAG,
                        "faxLogId = ${response.getString("faxLogId")} with status ${response.getString("status")}"
                    )
                    _viewModelEventBridge.value =
                        ViewModelEventBridge("faxSend", response)
                }

                override fun onError(error: ANError) {
                    // A 401 is posted as loginError with an empty payload. Every other failure
                    // posts the ANError itself.
                    if (error.errorCode == 401) {
                        _viewModelEventBridge.value = ViewModelEventBridge("loginError", "")
                    } else {
                        Log.d(
                            TAG,
                            "Error with code ${error.errorCode}, with body ${error.errorBody},with Detail ${error.errorDetail}"
                        )
                        _viewModelEventBridge.value = ViewModelEventBridge("error", error)
                    }
                }

            })
        }
    }

    /**
     * Launched in viewModelScope, so the lookup ends if the view model is cleared.
     */
    fun getAllPhones() = viewModelScope.launch {
        val user = AppConstants.loggedInUser
        if (user != null) {
            val list = userDao.getAllPhones(user.id)
            _viewModelEventBridge.value = ViewModelEventBridge("phones", list)
        }
    }

    /**
     * NetworkCall receives this view model's LiveData, so its results reach the same observer.
     */
    fun downloadFaxFile(fileURL: String, dirPath: String, fileName: String) {
        NetworkCall.downloadFaxFile(fileURL, dirPath, fileName, _viewModelEventBridge, TAG)
    }

    /**
     * Upserts by id: an existing draft is updated, or a new one is created with that id. Only the
     * phone number and files come from the argument. userId and dateUpdated (epoch milliseconds)
     * are set here.
     */
    fun saveOrUpdateDraft(draftFax: DraftFax) = viewModelScope.launch {
        val user = AppConstants.loggedInUser
        if (user != null) {
            var fax = faxDao.findDraftById(draftFax.id)
            if (fax == null) {
                fax = DraftFax(draftFax.id)
            }
            fax.phoneNumber = draftFax.phoneNumber
            fax.files = draftFax.files
            fax.userId = user.id
            fax.dateUpdated = Date().time
            faxDao.saveOrUpdateDraft(fax)
        }
    }

    /**
     * Deletes through a DraftFax holding only the id, without checking for a logged-in user.
     */
    fun deleteDraft(draftFaxId: String) = viewModelScope.launch {
        faxDao.deleteDraft(DraftFax(draftFaxId))
    }
}
