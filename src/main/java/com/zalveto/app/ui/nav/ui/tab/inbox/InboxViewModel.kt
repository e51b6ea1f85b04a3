/*
 * Backs the inbox tab by fetching a folder's fax logs from the server, filling in contact names
 * from the local database, and publishing the list through allFaxLogs. Both server calls read the
 * logged-in user from AppConstants, send its auth token as a bearer header and do nothing when no
 * user is set. One-off results go out through the shared event LiveData as a tag plus payload:
 * "loginError" on HTTP 401, "error" with the ANError otherwise, and "phones".
 */
package com.zalveto.app.ui.nav.ui.tab.inbox

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.zalveto.app.data.vo.FaxLogVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.ContactDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class InboxViewModel(application: Application) : AndroidViewModel(application) {
    val TAG = "InboxViewModel"
    /**
     * This is the single channel for one-off events, and observers tell them apart by the string
     * tag passed as the first argument.
     */
    internal val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    private val _allFaxLogs = MutableLiveData<List<FaxLogVO>>()
    val allFaxLogs: LiveData<List<FaxLogVO>>
        get() = _allFaxLogs


    private val userDao: UserDao
    private val contactDao: ContactDao

    init {
        val localDatabase = AppDatabase.getInstance(application, viewModelScope)
        userDao = localDatabase.userDao()
        contactDao = localDatabase.contactDao()
    }

    /**
    * Update/Refresh the data with the given folder name
    * */

    fun updateFaxList(folderName: String) = viewModelScope.launch {
        val localUser = AppConstants.loggedInUser ?: return@launch
        // The {folderName} placeholder is filled by addPathParameter below, not by Kotlin string
        // templating, which is why it has no dollar sign.
        val apiUrl = AppConstants.BASE_URL + "api/payload/fax/{folderName}"

        AndroidNetworking.get(apiUrl)
            .addHeaders("Authorization","Bearer ${localUser.authToken}")
            .addPathParameter("folderName", folderName)
            .build()
            .getAsObjectList(FaxLogVO::class.java, object : ParsedRequestListener<List<FaxLogVO>> {
                // A 401 is treated as a lost login and sent with an empty payload, while any other
                // error carries the ANError itself.
                override fun onError(error: ANError) {
                    if(error.errorCode == 401) {
                        _viewModelEventBridge.value = ViewModelEventBridge("loginError","")
                    } else {
                        Log.d(TAG,"Error with code ${error.errorCode}, with body ${error.errorBody},with Detail ${error.errorDetail}")
                        _viewModelEventBridge.value = ViewModelEventBridge("error",error)
                    }
                }

                override fun onResponse(faxLogList: List<FaxLogVO>) {
                    Log.d(TAG,"faxLogList size : ${faxLogList.size}")
                    mapLocalContacts(faxLogList)
                }
            })
    }

    /**
      * Make the post call to the API server that status is been updated
      * */

    fun updateFaxAttributeStatus(faxLogId: String, attributeName: String, attributeValue: String) {
        val localUser = AppConstants.loggedInUser
        if(localUser == null) return

        val apiUrl = AppConstants.BASE_URL + "api/payload/faxlog/bulk-update"
        // The endpoint is a bulk update, so the single id is wrapped in an array, giving {"name":
        // attributeName, "value": attributeValue, "ids": [faxLogId]}.
        val idArray = JSONArray().put(faxLogId)
        val bodyObj = JSONObject().put("name", attributeName).put("value", attributeValue).put("ids", idArray)

        AndroidNetworking.post(apiUrl)
                .addHeaders("Authorization", "Bearer ${localUser.authToken}")
                .addJSONObjectBody(bodyObj)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    // Success is only logged and allFaxLogs is not refreshed, so the shown list
                    // changes only after another updateFaxList.
                    override fun onResponse(response: JSONObject) {
                        Log.d(TAG, response.toString())
                    }

                    override fun onError(error: ANError) {
                        if(error.errorCode == 401) {
                            _viewModelEventBridge.value = ViewModelEventBridge("loginError","")
                        } else {
                            Log.d(TAG,"Error with code ${error.errorCode}, with body ${error.errorBody},with Detail ${error.errorDetail}")
                            _viewModelEventBridge.value = ViewModelEventBridge("error",error)
                        }
                    }
                })
    }

    /**
     * Loads the logged-in user's phones and posts them as a "phones" event
     * */

    fun getAllPhones() = viewModelScope.launch {
        val localUser = AppConstants.loggedInUser ?: return@launch
        val phones = userDao.getAllPhones(localUser.id)
        _viewModelEventBridge.value = ViewModelEventBridge("phones",phones)
    }

    /**
     * Changes the given fax log objects in place by setting contactName, then publishes that same
     * list.
     */
    fun mapLocalContacts(faxLogList: List<FaxLogVO>) = viewModelScope.launch{
        val localUser = AppConstants.loggedInUser
        // With no logged-in user there is nothing to match against, so the list is published
        // unchanged.
        if(localUser == null) {
            _allFaxLogs.value = faxLogList
            return@launch
        }
        // Let's try to get all local contacts and check if we can map those
        val localContacts = contactDao.getAllContacts(localUser.id)
        if(localContacts.size <= 0) {
            _allFaxLogs.value = faxLogList
            return@launch
        }

        // The map is keyed by phone number, and if two contacts share a number, toMap keeps the
        // later name; numbers must match exactly as stored.
        val contactMap = localContacts.asSequence().map { it.phoneNumber to it.contactName }
                .toMap()

        // Inbox faxes match on the sender and Outbox faxes on the recipient, ignoring folder case,
        // so an Inbox log whose phoneFrom is "555" takes the name of the contact stored with
        // "555".
        faxLogList.forEach { vo ->
            if(vo.folder.equals("Inbox", true)) {
                // check if this number has contact name
                val name = contactMap[vo.phoneFrom]
                if(name != null) vo.contactName = name
            } else if(vo.folder.equals("Outbox", true)) {
                // check if this number has contact name
                val name = contactMap[vo.phoneTo]
                if(name != null) vo.contactName = name
            }
        }
        _allFaxLogs.value = faxLogList

    }
}
