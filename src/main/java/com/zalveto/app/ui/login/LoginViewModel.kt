/*
 * Drives sign-in: password login, an optional second factor, password reset, and a follow-up sync
 * that loads the user's details, phones and contacts into the local database. Each step is an
 * asynchronous request whose callback starts the next one. The chain runs doLogin or do2Fa, then
 * getUserDetails, updateUserPhoneDetails, syncPhones, updateContactList and syncContacts. Database
 * writes run in coroutines on viewModelScope. Every outcome reaches the screen as a tagged
 * ViewModelEventBridge posted to one LiveData, with tags such as "2FA", "loginError", "error",
 * "forgotPassword" and "loginPassed".
 */
package com.zalveto.app.ui.login

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.zalveto.app.data.domain.Contact
import com.zalveto.app.data.domain.User
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.data.vo.ContactVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.ContactDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants.BASE_URL
import com.zalveto.app.util.AppConstants.MONGO_DAT_FORMAT
import com.zalveto.app.util.AppConstants.loggedInUser
import com.zalveto.app.util.AppConstants.updateLoggedInUserJson
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    val TAG = "LoginViewModel"
    /**
     * Writable holder for every event. Internal visibility lets code in the same module post to
     * it, while observers use the read-only viewModelEventBridge below.
     */
    internal val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    /**
     * Both DAOs are assigned in the init block, which runs after these property declarations and
     * before any method can be called.
     */
    private val userDao: UserDao
    private val contactDao: ContactDao
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    /**
     * Second step of a 2FA login: sends the temporary password and the login code. The response's
     * "data" string is then used as the auth token for getUserDetails, as doLogin does with
     * "token".
     */
    fun do2Fa(pwd: String, code: String) {
        val jsonObject = JSONObject()
        jsonObject.put("tempLoginCode", code).put("tempPasswd", pwd)
        AndroidNetworking.post("${BASE_URL}loginWithLoginCode")
            .addJSONObjectBody(jsonObject).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d(TAG, response.toString())
                    getUserDetails(response.getString("data"));
                }

                override fun onError(anError: ANError) {
                    Log.d(TAG, anError.toString())
                    _viewModelEventBridge.setValue(ViewModelEventBridge("loginError", anError))
                }
            })
    }

    /**
     * Posts the credentials. When enable2fa is true the chain stops with a "2FA" event carrying
     * tempLoginCode, so the screen must collect the code and call do2Fa. Otherwise the returned
     * token goes straight to getUserDetails. getBoolean throws a JSONException if enable2fa is
     * absent.
     */
    fun doLogin(username: String, password: String) {
        val jsonObject = JSONObject()
        jsonObject.put("username", username).put("password", password)
        AndroidNetworking.post("${BASE_URL}generate-auth-token")
            .addJSONObjectBody(jsonObject).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d(TAG, response.toString())
                    if (response.getBoolean("enable2fa")) {
                        _viewModelEventBridge.setValue(
                            ViewModelEventBridge(
                                "2FA",
                                response.getString("tempLoginCode")
                            )
                        );
                    } else {
                        getUserDetails(response.getString("token"));
                    }
                }

                override fun onError(anError: ANError) {
                    Log.d(TAG, anError.toString())
                    _viewModelEventBridge.setValue(ViewModelEventBridge("loginError", anError))
                }
            })
    }

    /**
     * Fetches the profile with the bearer token, then does three steps in order: it updates the
     * shared logged-in user, saves the user row and starts the phone sync.
     */
    fun getUserDetails(authToken: String) {


        AndroidNetworking.get("${BASE_URL}api/user/details")
            .addHeaders("Authorization", "Bearer ${authToken}").build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d(TAG, response.toString())
                    updateLoggedInUserJson(response, authToken)
                    saveLoggedUserToDB(response, authToken)
                    // updateUserPhoneDetails reads loggedInUser, not this response, so it is
                    // called after updateLoggedInUserJson. saveLoggedUserToDB only launches a
                    // coroutine, so the phone request can start before the user row is written.
                    updateUserPhoneDetails();
                }

                override fun onError(anError: ANError) {
                    Log.d(TAG, anError.toString())
                    _viewModelEventBridge.setValue(ViewModelEventBridge("loginError", anError))
                }
            })
    }

    /**
     * Upserts the user keyed by email. An existing row keeps its stored id, while a new one takes
     * the id from the response. Optional fields use optString, so a missing one becomes an empty
     * string rather than null.
     */
    fun saveLoggedUserToDB(response: JSONObject, authToken: String): Job {
        return viewModelScope.launch {
            var user =
                userDao.findByEmail(response.getString("email"));
            if (user == null) {
                user = User(response.getString("email"), response.getString("id"))
            }
            user.phone = response.optString("phone")
            user.firstName = response.optString("firstName")
            user.lastName = response.optString("lastName")
            user.memberType = response.optString("memberType")
            user.authToken = authToken;
            // Marks this user as the active one; no other row is changed here.
            user.isActiveUser = true
            userDao.saveOrUpdate(user)
        }
    }

    /**
     * Requires loggedInUser. When it is null, nothing is requested and no event is sent, so the
     * login chain ends without a "loginPassed" or error event.
     */
    fun updateUserPhoneDetails() {
        val loggedUser = loggedInUser
        if (loggedUser != null) {

            AndroidNetworking.get("${BASE_URL}api/user/phones")
                .addHeaders("Authorization", "Bearer ${loggedUser.authToken}")
                .build()
                .getAsJSONArray(object : JSONArrayRequestListener {
                    override fun onResponse(response: JSONArray) {
                        syncPhones(loggedUser.id, response)
                    }

                    override fun onError(anError: ANError) {
                        // A 401 means the token was refused. It is reported as "loginError" with a
                        // plain string payload instead of the ANError.
                        if (anError.errorCode == 401) {
                            //User session expired
                            _viewModelEventBridge.setValue(ViewModelEventBridge("loginError", ""))
                        } else {
                            Log.d(
                                TAG,
                                "Error with code " + anError.getErrorCode()
                                        + ", with body " + anError.getErrorBody() + ",with Detail " + anError.getErrorDetail()
                            )
                            _viewModelEventBridge.setValue(
                                ViewModelEventBridge(
                                    "error",
                                    anError
                                )
                            );
                        }
                    }
                })
        }
    }

    /**
     * Upserts each phone in the server array for this user. Phones already stored keep their
     * phoneNumber, while friendlyName, status and expiry are overwritten on each pass. Stored
     * phones that are missing from the array are left untouched. The contact sync starts only
     * after the loop finishes.
     */
    fun syncPhones(userId: String, phoneArray: JSONArray): Job {

        return viewModelScope.launch {
            // Logs the count stored before this sync.
            Log.d(TAG, "Phone size = " + userDao.getAllPhones(userId).size)
            var jsobj: JSONObject;
            var userPhone: UserPhone?
            for (i in 0 until phoneArray.length()) {
                jsobj = phoneArray.getJSONObject(i)
                userPhone = userDao.getPhoneById(jsobj.getString("id"), userId)
                if (userPhone == null) {
                    userPhone = UserPhone(jsobj.getString("id"))
                    userPhone.phoneNumber = jsobj.optString("phoneNumber")
                }
                userPhone.userId = userId
                userPhone.friendlyName = jsobj.optString("friendlyName")
                userPhone.status = jsobj.optString("status")
                val formatter = SimpleDateFormat(MONGO_DAT_FORMAT)
                // parse with a ParsePosition returns null instead of throwing when the text does
                // not match MONGO_DAT_FORMAT.
                var dateObj = formatter.parse(jsobj.optString("dateExpiry"), ParsePosition(0))
                // The expiry is stored as epoch milliseconds; a missing or unreadable one as null.
                userPhone.dateExpiry = dateObj?.getTime()
                userDao.saveOrUpdatePhone(userPhone)
            }
            updateContactList();
        }

    }

    /**
     * Final step of a successful login: sends "loginPassed" with the names from loggedInUser.
     * org.json's put removes a key whose value is null, so a missing user or name yields an object
     * without that field.
     */
    private fun sendLoginPassedStatus() {
        val loggedInUser = loggedInUser
        _viewModelEventBridge.setValue(
            ViewModelEventBridge(
                "loginPassed",
                JSONObject()
                    .put("firstName", loggedInUser?.firstName)
                    .put("lastName", loggedInUser?.lastName)
            )
        )

    }

    /**
     * Requests a reset email and compares the "result" field without case. It maps the result to
     * the "forgotPassword" payloads "done" or "noemail", and anything else to "error". A missing
     * result and a request failure also become "error".
     */
    fun resetPassword(email: String) {
        val jsonObject = JSONObject()
        jsonObject.put("operation", "passwordrest").put("emailAddress", email)
        AndroidNetworking.post("${BASE_URL}register/forgotpassword")
            .addJSONObjectBody(jsonObject).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d(TAG, response.toString())
                    if ("success".equals(
                            response.optString("result"),
                            ignoreCase = true
                        )
                    ) {
                        _viewModelEventBridge.setValue(
                            ViewModelEventBridge(
                                "forgotPassword",
                                "done"
                            )
                        )
                    } else if ("email not registered".equals(
                            response.optString("result"),
                            ignoreCase = true
                        )
                    ) {
                        _viewModelEventBridge.setValue(
                            ViewModelEventBridge(
                                "forgotPassword",
                                "noemail"
                            )
                        )
                    } else {
                        _viewModelEventBridge.setValue(
                            ViewModelEventBridge(
                                "forgotPassword",
                                "error"
                            )
                        )
                    }

                }

                override fun onError(anError: ANError) {
                    Log.d(TAG, anError.toString())
                    _viewModelEventBridge.setValue(ViewModelEventBridge("forgotPassword", "error"))
                }
            })
    }

    /**
     * Takes both DAOs from the shared AppDatabase, passing it viewModelScope.
     */
    init {
        val db = AppDatabase.getInstance(application, viewModelScope)
        userDao = db.userDao()
        contactDao = db.contactDao();
    }

    /**
     * The coroutine only builds and enqueues the request, so the returned Job completes before the
     * contacts arrive; the rest of the work continues in the callback. Nothing happens when
     * loggedInUser is null.
     */
    fun updateContactList(): Job {
        return viewModelScope.launch {
            val loggedUser = loggedInUser
            if (loggedUser != null) {

                AndroidNetworking.get("${BASE_URL}api/payload/contacts")
                    .addHeaders("Authorization", "Bearer ${loggedUser.authToken}")
                    .build()
                    .getAsObjectList(
                        ContactVO::class.java,
                        object : ParsedRequestListener<List<ContactVO>> {
                            override fun onResponse(contactLogList: List<ContactVO>) {
                                Log.d(TAG, "contactList size : " + contactLogList.size)
                                // loggedUser was captured when the request was built, so contacts
                                // are saved under that user's id even if loggedInUser changes in
                                // the meantime.
                                syncContacts(contactLogList, loggedUser.id)
                            }

                            override fun onError(anError: ANError) {
                                // Same 401 handling as the phone request: "loginError" with a
                                // string payload.
                                if (anError.errorCode == 401) {
                                    //User session expired
                                    _viewModelEventBridge.setValue(
                                        ViewModelEventBridge(
                                            "loginError",
                                            ""
                                        )
                                    )
                                } else {
                                    Log.d(
                                        TAG,
                                        "api/payload/contacts Error with code " + anError.getErrorCode() + ", with body " + anError.getErrorBody() + ",with Detail " + anError.getErrorDetail()
                                    )
                                    _viewModelEventBridge.setValue(
                                        ViewModelEventBridge(
                                            "error",
                                            anError
                                        )
                                    );
                                }
                            }

                        })

            }
        }
    }

    /**
     * Looks contacts up by contact id alone and then stamps them with userId, so an existing
     * contact row is reassigned to this user. Every field is overwritten from the server copy.
     * "loginPassed" is sent only after all rows are saved, and an empty list still sends it.
     */
    fun syncContacts(contactLogList: List<ContactVO>, userId: String): Job {
        return viewModelScope.launch {
            var contact: Contact
            for (contactVO in contactLogList) {
                contact =
                    contactDao.getContactById(contactVO.id) ?: (Contact(contactVO.id));
                contact.contactName = contactVO.contactName
                contact.email = contactVO.email
                contact.phoneNumber = contactVO.phoneNumber
                contact.friendlyPhoneNumber = contactVO.friendlyPhoneNumber
                contact.userId = userId
                contactDao.saveOrUpdateContact(contact);
            }
            // viewModelScope runs on the main dispatcher, so the setValue inside
            // sendLoginPassedStatus is called on the main thread.
            sendLoginPassedStatus()
        }
    }

}
