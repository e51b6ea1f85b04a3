/*
 * Loads fax log entries for a given folder from the server, fills in local contact names, and
 * publishes the list through allFaxLogs. It also sends star updates and reads the user's stored
 * phones. Network calls and database reads run only when AppConstants.loggedInUser is set;
 * otherwise nothing is requested, and mapLocalContacts publishes the list as given. Outcomes other
 * than the fax list go out on one keyed event stream, so observers must check the key before using
 * the payload.
 */
package com.zalveto.app.ui.nav.ui.tab.outbox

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
import com.zalveto.app.data.vo.LoggedInUser
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.ContactDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OutboxViewModel (application: Application) : AndroidViewModel(application) {
    val TAG = "OutboxViewModel"

    /**
     * Keys used here: "loginError" with an empty string, "error" with the ANError, and "phones"
     * with the result of userDao.getAllPhones.
     */
    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge : LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    private val _allFaxLogs = MutableLiveData<List<FaxLogVO>>()
    val allFaxLogs : LiveData<List<FaxLogVO>> = _allFaxLogs

    /**
     * Both DAOs come from the same AppDatabase.getInstance call, which is given this view model's
     * scope.
     */
    private val userDao = AppDatabase.getInstance(application, viewModelScope).userDao();
    private val contactDao = AppDatabase.getInstance(application, viewModelScope).contactDao();

    /**
     * Returns the launched Job, but the request itself is callback-based, so the Job can finish
     * before the response arrives. The folderName fills the {folderName} placeholder in the path.
     */
    fun updateFaxList(folderName: String) = viewModelScope.launch {
        AppConstants.loggedInUser?.let {
            AndroidNetworking.get( AppConstants.BASE_URL +"api/payload/fax/{folderName}")
                .addPathParameter("folderName", folderName)
                .addHeaders("Authorization", "Bearer ${it.authToken}")
                .build()
                .getAsObjectList(
                    FaxLogVO::class.java,
                    object : ParsedRequestListener<List<FaxLogVO>>{
                        override fun onResponse(faxList: List<FaxLogVO>) {
                            // Success is not published here; mapLocalContacts sets allFaxLogs once
                            // the names are matched.
                            mapLocalContacts(faxList)
                        }

                        override fun onError(anError: ANError) {
                            // A 401 is split from other failures so observers can treat it as an
                            // expired login rather than a general error.
                            if(anError.errorCode == 401) {
                                _viewModelEventBridge.value = ViewModelEventBridge("loginError", "")
                            } else {
                                Log.d(
                                    TAG,
                                    "Error with code ${anError.errorCode}, with body ${anError.errorBody},with Detail ${anError.errorDetail}"
                                )
                                _viewModelEventBridge.value = ViewModelEventBridge("error", anError)
                            }
                        }
                    }
                )
        }
    }

    /**
     * Sends a single id in bulk form, for example {"name":"star","value":"1","ids":["abc"]}.
     * allFaxLogs is left unchanged, and a success response is only logged.
     */
    fun updateStarStatus(faxLogId: String, starValue: String) {
        AppConstants.loggedInUser?.let {
            val idJSON = JSONArray().put(faxLogId)
            val contentJSON = JSONObject().put("name", "star").put("value", starValue).put("ids", idJSON);
            AndroidNetworking.post( AppConstants.BASE_URL +"api/payload/faxlog/bulk-update")
                .addHeaders("Authorization", "Bearer ${it.authToken}")
                .addJSONObjectBody(contentJSON)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        Log.d(TAG, response.toString())
                    }

                    override fun onError(anError: ANError) {
                        if(anError.errorCode == 401) {
                            _viewModelEventBridge.value = ViewModelEventBridge("loginError", "")
                        } else {
                            Log.d(
                                TAG,
                                "Error with code ${anError.errorCode}, with body ${anError.errorBody},with Detail ${anError.errorDetail}"
                            )
                            _viewModelEventBridge.value = ViewModelEventBridge("error", anError)
                        }
                    }
                });
        }
    }

    fun getAllPhones() = viewModelScope.launch {
        // Without a logged-in user, it returns and emits no "phones" event.
        val loggedInUser: LoggedInUser = AppConstants.loggedInUser ?: return@launch
        val phones = userDao.getAllPhones(loggedInUser.id)
        _viewModelEventBridge.value = ViewModelEventBridge("phones", phones)
    }

    /**
     * Every path publishes the same list it received, so a missing user or an empty contact table
     * still shows the logs, just without names.
     */
    fun mapLocalContacts(faxLogList: List<FaxLogVO>) = viewModelScope.launch {
        val loggedInUser: LoggedInUser? = AppConstants.loggedInUser
        if(loggedInUser == null) {
            _allFaxLogs.value = faxLogList
            return@launch;
        }

        val contacts = contactDao.getAllContacts()
        if(contacts.size <= 0) {
            _allFaxLogs.value = faxLogList
            return@launch;
        }

        // Numbers must match exactly as stored. If two contacts share a number, toMap keeps the
        // later contact's name.
        val faxLogMapToContact = contacts.map { contact ->
            contact.phoneNumber to contact.contactName
        }.toMap()

        // Inbox entries are matched by sender number, outbox entries by recipient number
        faxLogList.forEach { faxLog ->
            if("Inbox".equals(faxLog.folder, true)) {
                // For example, an Inbox entry with phoneFrom "5551234" gets that contact's name if
                // "5551234" is a key. An entry in any other folder matches neither branch and is
                // left untouched.
                val contactName = faxLogMapToContact[faxLog.phoneFrom]
                // With no match, the entry keeps whatever contactName it already had.
                contactName?.let { contactName ->
                    faxLog.contactName = contactName
                }
            } else if("Outbox".equals(faxLog.folder, true)) {
                val contactName = faxLogMapToContact[faxLog.phoneTo]
                contactName?.let { contactName ->
                    faxLog.contactName = contactName
                }
            }
        }

        // The entries were changed in place, so this publishes the same list objects that came in.
        _allFaxLogs.value = faxLogList

    }
}
