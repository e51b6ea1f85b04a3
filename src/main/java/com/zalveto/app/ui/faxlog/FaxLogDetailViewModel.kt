/*
 * Loads one fax log from the server, fills in its contact name from the local contact table, and
 * changes a single attribute of a fax log on the server. `fetchFaxLog` parses the reply into a
 * `FaxLogVO` and hands it to `matchContact`, which posts `"faxLog"` to the event `LiveData`.
 * `updateFaxAttributeStatus` posts `"attribute-updated"` on success. Both network calls map HTTP
 * 401 to `"loginError"` and other failures to `"error"`. Neither call does anything while no user
 * is logged in.
 */
package com.zalveto.app.ui.faxlog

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
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class FaxLogDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val userDao: UserDao
    private val contactDao: ContactDao
    val TAG = "FaxLogDetailViewModel"
    /**
     * Observers receive events tagged `"faxLog"`, `"attribute-updated"`, `"loginError"` or
     * `"error"`, each with its own payload type.
     */
    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    init {
        val appDb = AppDatabase.getInstance(application, viewModelScope)
        userDao = appDb.userDao()
        contactDao = appDb.contactDao()
    }
    fun fetchFaxLog(faxLogId: String) {
        val loggedInUserValue = AppConstants.loggedInUser
        if (loggedInUserValue != null) {
            // The `{faxlogId}` placeholder is filled by `addPathParameter`, so an id of `"42"`
            // requests `…api/payload/faxlog/42`.
            AndroidNetworking.get(AppConstants.BASE_URL + "api/payload/faxlog/{faxlogId}")
                    .addPathParameter("faxlogId", faxLogId)
                    .addHeaders("Authorization", "Bearer " + loggedInUserValue.authToken)
                    .build()
                    .getAsObject(FaxLogVO::class.java, object : ParsedRequestListener<FaxLogVO> {
                        override fun onResponse(faxLogVO: FaxLogVO) {
                            matchContact(faxLogVO)
                        }

                        override fun onError(error: ANError) {
                            if (error.errorCode == 401) {
                                _viewModelEventBridge.setValue(ViewModelEventBridge("loginError", ""))
                            } else {
                                Log.d(TAG, "Error with code " + error.errorCode + ", with body " + error.errorBody + ",with Detail " + error.errorDetail)
                                _viewModelEventBridge.setValue(ViewModelEventBridge("error", error))
                            }
                        }
                    })
        }
    }

    /**
     * The folder decides which number names the other party: the sender (`phoneFrom`) for
     * `"Inbox"`, the recipient (`phoneTo`) for `"Outbox"`, with the case of the folder name
     * ignored. Any other folder skips the lookup. The `"faxLog"` event is posted in every case,
     * with `contactName` left as received when no contact matches.
     */
    fun matchContact(faxLogVO: FaxLogVO) = viewModelScope.launch {
        if ("Inbox".equals(faxLogVO.folder, ignoreCase = true)) {
            // Prefixing an empty string turns the phone value into the `String` the DAO lookup
            // takes.
            val contact = contactDao.getContactByPhoneNumber("" + faxLogVO.phoneFrom)
            if ((contact != null)) {
                faxLogVO.contactName = contact.contactName
            }
        } else if ("Outbox".equals(faxLogVO.folder, ignoreCase = true)) {
            val contact = contactDao.getContactByPhoneNumber("" + faxLogVO.phoneTo)
            if ((contact != null)) {
                faxLogVO.contactName = contact.contactName
            }
        }
        _viewModelEventBridge.setValue(ViewModelEventBridge("faxLog", faxLogVO))
    }

    /**
     * Sends one name/value change for a single id through the bulk endpoint. For example, id
     * `"42"`, name `"status"` and value `"done"` give the body
     * `{"name":"status","value":"done","ids":["42"]}`.
     */
    fun updateFaxAttributeStatus(faxLogId: String, attributeName: String, attributeValue: String) {
        val loggedInUserValue = AppConstants.loggedInUser
        if (loggedInUserValue != null) {
            // The endpoint expects a list of ids, so the single id is wrapped in a one-element
            // array.
            val idArray = JSONArray().apply {
                put(faxLogId)
            }
            AndroidNetworking.post(AppConstants.BASE_URL + "api/payload/faxlog/bulk-update")
                    .addHeaders("Authorization", "Bearer " + loggedInUserValue.authToken)
                    .addJSONObjectBody(JSONObject()
                            .put("name", attributeName)
                            .put("value", attributeValue)
                            .put("ids", idArray))
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            // The server reply is only logged; the event payload is rebuilt from
                            // the arguments, so observers see the attribute name and value that
                            // were sent.
                            Log.d(TAG, response.toString())
                            _viewModelEventBridge.setValue(ViewModelEventBridge("attribute-updated",
                                    JSONObject().put("attributeName", attributeName).put("attributeValue", attributeValue)))
                        }

                        override fun onError(error: ANError) {
                            // Same error mapping as `fetchFaxLog`: 401 gives `"loginError"` with
                            // an empty payload, and any other failure is logged and passed on as
                            // the `ANError`.
                            if (error.errorCode == 401) {
                                _viewModelEventBridge.setValue(ViewModelEventBridge("loginError", ""))
                            } else {
                                Log.d(TAG, "Error with code " + error.errorCode + ", with body " + error.errorBody + ",with Detail " + error.errorDetail)
                                _viewModelEventBridge.setValue(ViewModelEventBridge("error", error))
                            }
                        }

                    })
        }
    }


}
