/*
 * Saves an edited contact to the server, then copies it into the local contact table, and reports
 * each outcome as a `ViewModelEventBridge` event on one `LiveData`. `saveContactRemote` posts the
 * contact and calls `saveContactLocal` only from the success callback. The local step runs in
 * `viewModelScope` and ends by posting `"finishFlow"` or `"finishFlowNew"`. Network failures post
 * `"loginError"` for HTTP 401 and `"error"` for anything else. If no user is logged in, no request
 * is sent and no event is posted.
 */
package com.zalveto.app.ui.contact

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.zalveto.app.data.domain.Contact
import com.zalveto.app.data.vo.ContactVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.ContactDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ContactDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val userDao: UserDao
    private val contactDao: ContactDao
    val TAG = "ContactDetailViewModel"

    /**
     * Each event pairs a tag string with a payload; observers tell the outcomes apart by tag.
     */
    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    init {
        // Both DAOs come from the shared database instance once, when the ViewModel is
        // constructed.
        val appDb = AppDatabase.getInstance(application, viewModelScope)
        userDao = appDb.userDao()
        contactDao = appDb.contactDao()
    }

    /**
     * Precondition: `AppConstants.loggedInUser` must be non-null, since its token authorises the
     * request and its id is stored on the local row.
     */
    fun saveContactRemote(contactVO: ContactVO) {
        val loggedInUserValue = AppConstants.loggedInUser
        if (loggedInUserValue != null) {
            val contactJson = JSONObject()
            // An id of `"-1"` means the contact has no server id yet, so the `"id"` key is left
            // out of the JSON.
            if (!contactVO.id.equals("-1")) {
                contactJson.put("id", contactVO.id)
            }
            contactJson
                    .put("phoneNumber", contactVO.phoneNumber)
                    .put("friendlyPhoneNumber", contactVO.friendlyPhoneNumber)
                    .put("email", contactVO.email)
                    .put("contactName", contactVO.contactName)
            // The endpoint takes an array, so the single contact is wrapped, e.g.
            // `[{"phoneNumber":"…","email":"…","contactName":"…"}]`.
            val payload = JSONArray()
            payload.put(contactJson)

            AndroidNetworking.post(AppConstants.BASE_URL + "api/payload/contacts/addorupdate")
                    .addHeaders("Authorization", "Bearer " + loggedInUserValue.authToken)
                    .addJSONArrayBody(payload)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            // The response body is not read; the local copy is written only after
                            // the server accepted the request.
                            saveContactLocal(contactVO, loggedInUserValue.id)
                        }

                        override fun onError(error: ANError) {
                            // A 401 carries an empty payload, while other failures are logged and
                            // pass the whole `ANError` on to the observer.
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
     * `viewModelScope` runs on the main dispatcher, so `setValue` is legal here, and the job is
     * cancelled if the ViewModel is cleared.
     */
    fun saveContactLocal(contactVO: ContactVO, userId: String) = viewModelScope.launch {
        // For a new contact (id `"-1"`) nothing is written locally; only `"finishFlowNew"` with
        // the submitted value object is posted.
        if (contactVO.id.equals("-1")) {
            _viewModelEventBridge.setValue(ViewModelEventBridge("finishFlowNew", contactVO))
        } else {
            // A missing row is not an error: a fresh `Contact` with the same id is created and
            // then filled like an existing one.
            var contact = contactDao.getContactById(contactVO.id.toString())
            if (contact == null) {
                //new contact not sync from server saveOrUpdate on local
                contact = Contact(contactVO.id.toString())
            }
            contact.contactName = contactVO.contactName
            contact.email = contactVO.email
            contact.phoneNumber = contactVO.phoneNumber
            contact.friendlyPhoneNumber = contactVO.friendlyPhoneNumber
            // The contact row is tied to the user id passed in by `saveContactRemote`, which is
            // the logged-in user's id.
            contact.userId = userId
            contactDao.saveOrUpdateContact(contact)
            _viewModelEventBridge.setValue(ViewModelEventBridge("finishFlow", contactVO))
        }


    }
}
