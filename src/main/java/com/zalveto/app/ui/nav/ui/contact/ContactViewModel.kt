/*
 * Keeps the contact list for the logged-in user in step with the server, and reports failures
 * through an event stream. updateContactList fetches the contacts over HTTP, and syncContacts
 * upserts each one into the local Room table before publishing the list through allContacts.
 * deleteContact asks the server to delete a single contact. Every call needs
 * AppConstants.loggedInUser, which supplies the bearer token and user id; without a user, nothing
 * is sent.
 */
package com.zalveto.app.ui.nav.ui.contact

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

class ContactViewModel(application: Application) : AndroidViewModel(application) {

    val TAG = "ContactViewModel"

    /**
     * Carries one-off events to the UI: "loginError" with an empty payload when the server answers
     * 401, and "error" with the ANError for any other failure.
     */
    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>>
        get() = _viewModelEventBridge

    private val _allContacts = MutableLiveData<List<ContactVO>>()
    val allContacts: LiveData<List<ContactVO>>
        get() = _allContacts

    private val userDao: UserDao
    private val contactDao: ContactDao

    /**
     * The DAOs come from the shared database instance, which is given viewModelScope, and every
     * later DB call goes through them.
     */
    init {
        val dataSource = AppDatabase.getInstance(application, viewModelScope)
        userDao = dataSource.userDao()
        contactDao = dataSource.contactDao()
    }

    /**
     * Sends the id wrapped as {"ids": [contactId]} to the bulk-delete endpoint. A success is only
     * logged, so the local table and allContacts stay as they were.
     */
    fun deleteContact(contactId: String) {
        AppConstants.loggedInUser?.let {
            val contactIdArray = JSONArray().put(contactId)
            val mJsonObject = JSONObject().put("ids", contactIdArray)

            AndroidNetworking.post(AppConstants.BASE_URL + "api/payload/contacts/bulk-delete")
                .addHeaders("Authorization", "Bearer " + it.authToken)
                .addJSONObjectBody(mJsonObject)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        Log.d(TAG, response.toString())
                    }

                    override fun onError(error: ANError) {
                        // handle error
                        if (error.errorCode == 401) {
                            _viewModelEventBridge.value = ViewModelEventBridge("loginError", "")
                        } else {
                            Log.d(TAG, "Error with code " + error.errorCode + ", with body " + error.errorBody + ",with Detail " + error.errorDetail)
                            _viewModelEventBridge.value =
                                ViewModelEventBridge("error", error)
                        }
                    }
                })
        }

    }

    /**
     * Without a logged-in user this launches a coroutine that does nothing. Otherwise the parsed
     * list goes to syncContacts along with user.id.
     */
    fun updateContactList() = viewModelScope.launch {
        AppConstants.loggedInUser?.let { user ->
            AndroidNetworking.get(AppConstants.BASE_URL + "api/payload/contacts")
                .addHeaders("Authorization", "Bearer " + user.authToken)
                .build()
                .getAsObjectList(ContactVO::class.java, object : ParsedRequestListener<List<ContactVO>> {
                    override fun onResponse(contactLogList: List<ContactVO>) {
                        Log.d(TAG, "contactList size : " + contactLogList.size)
                        syncContacts(contactLogList, user.id)
                    }

                    override fun onError(error: ANError) {
                        // handle error
                        if (error.errorCode == 401) {
                            _viewModelEventBridge.value = ViewModelEventBridge("loginError", "")
                        } else {
                            Log.d(TAG, "Error with code " + error.errorCode + ", with body " + error.errorBody + ",with Detail " + error.errorDetail)
                            _viewModelEventBridge.value =
                                ViewModelEventBridge("error", error)
                        }
                    }
                })

        }

    }

    /**
     * Upserts by id. An existing row keeps any fields not copied below, and an unknown id starts
     * from Contact(id).
     */
    fun syncContacts(contactLogList: List<ContactVO>, userId: String) = viewModelScope.launch {

        contactLogList.forEach {
            val contact = contactDao.getContactById(it.id) ?: Contact(it.id)

            contact.contactName = it.contactName
            contact.email = it.email
            contact.phoneNumber = it.phoneNumber
            contact.friendlyPhoneNumber = it.friendlyPhoneNumber
            // Ties each row to the user whose token fetched it.
            contact.userId = userId

            contactDao.saveOrUpdateContact(contact)
        }

        // Published only after every save, and it is the server list, not a DB query. Local rows
        // missing from the server list are left in place.
        _allContacts.value = contactLogList
    }

}
