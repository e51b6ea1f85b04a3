package com.zalveto.app.ui.splash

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
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.ContactDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat

/**
 * Decides where the splash goes next. With no stored user it sends "toLogin". With a user it
 * fetches the account details and then the phones, and sends "toMain" only after every phone is
 * saved.
 */
class SplashViewModel(application: Application) : AndroidViewModel(application) {
    val TAG = "SplashViewModel"
    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    private val userDao: UserDao
    private val contactDao: ContactDao

    init {
        val appDatabase = AppDatabase.getInstance(application, viewModelScope)
        userDao = appDatabase.userDao()
        contactDao = appDatabase.contactDao()
    }

    fun checkIfAuthNeeded(): Job =
        viewModelScope.launch {
            val user = userDao.getActiveUser()
            if (user == null) {
                Log.d(TAG, "Inside checkIfAuthNeeded user is null")
                _viewModelEventBridge.value = ViewModelEventBridge("toLogin", "")
            } else {
                Log.d(TAG, "Inside checkIfAuthNeeded line 51")
                // authToken goes through a string template, so a null token becomes the text
                // "null" and the request is still sent.
                doLogin("${user.authToken}")
            }

        }

    private fun doLogin(authToken: String) {
        AndroidNetworking.get("${AppConstants.BASE_URL}api/user/details")
            .addHeaders("Authorization", "Bearer $authToken")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {

                    Log.d(TAG, response.toString())
                    AppConstants.updateLoggedInUserJson(response, authToken)
                    updateUserPhoneDetails()
                }

                override fun onError(anError: ANError) {
                    Log.d(TAG, anError.toString())
                    // Only a 401 clears the session and local tables. Any error still ends in
                    // "toLogin", so an offline start with a valid user also shows the login
                    // screen.
                    if (anError.errorCode == 401) {
                        // Unauthorized: log out and clear the stored user data
                        AppConstants.logout()
                        deleteAllUser()
                    }
                    _viewModelEventBridge.value = ViewModelEventBridge("toLogin", anError)


                }
            })
    }

    /**
     * This runs as its own coroutine and is not awaited, so the "toLogin" event above can be
     * delivered before the tables are empty.
     */
    private fun deleteAllUser(): Job = viewModelScope.launch {
        userDao.deleteUsersAll()
        userDao.deleteAllPhone()
        userDao.deleteUserDetails()
        contactDao.deleteAllContacts()
    }

    fun updateUserPhoneDetails() {
        val user = AppConstants.loggedInUser
        // Nothing is sent when loggedInUser is null, so no event reaches the splash and it stays
        // on screen.
        if (user != null)
            AndroidNetworking.get("${AppConstants.BASE_URL}api/user/phones")
                .addHeaders("Authorization", "Bearer ${user.authToken}")
                .build()
                .getAsJSONArray(object : JSONArrayRequestListener {
                    override fun onResponse(response: JSONArray) {
                        syncPhones(user.id, response)
                    }

                    override fun onError(anError: ANError) {
                        when (anError.errorCode) {
                            // The splash observer opens the login screen for "loginError" and
                            // "error", as for "toLogin".
                            401 -> _viewModelEventBridge.value =
                                ViewModelEventBridge(
                                    "loginError",
                                    ""
                                )
                            else -> {
                                /**With any other kind of error, send the user an error to the UI*/
                                Log.d(
                                    TAG,
                                    "api/user/phones Error with code ${anError.errorCode}, with body ${anError.errorBody},with Detail ${anError.errorDetail}"
                                )
                                _viewModelEventBridge.value =
                                    ViewModelEventBridge("error", anError)
                            }
                        }
                    }

                })
    }

    fun syncPhones(userId: String, phoneArray: JSONArray): Job = viewModelScope.launch {
        /**
         * Save or update each phone from the response, then send the user to the main screen
         * */
        var phoneLocal: UserPhone? = null
        // This count is only logged. Phones that are stored but absent from the response are not
        // removed.
        Log.d(TAG, "Phone size = ${userDao.getAllPhones(userId).size}")

        for (i in 0 until phoneArray.length()) {
            val phoneObject = phoneArray.getJSONObject(i)
            // Phones are matched by the response "id" and userId. A new UserPhone takes
            // phoneNumber only on creation, so an existing phone keeps its stored number while the
            // other fields are overwritten.
            phoneLocal = userDao.getPhoneById(phoneObject.getString("id"), userId)
            if (phoneLocal == null) {
                /*Create a new phoneLocal object*/
                phoneLocal = UserPhone(phoneObject.getString("id"))
                phoneLocal.phoneNumber = phoneObject.optString("phoneNumber")
            }
            /**
             * If not updating the phone number, the values to be inserted will be placed
             * at this point, that is outside the IF-statement above*/
            phoneLocal.userId = userId
            phoneLocal.friendlyName = phoneObject.optString("friendlyName")
            phoneLocal.status = phoneObject.optString("status")
            /*convert the String date to Mills*/
            val sdf = SimpleDateFormat(AppConstants.MONGO_DAT_FORMAT)
            // optString gives "" when "dateExpiry" is missing; that, or an unreadable date, is
            // stored as null.
            val mDate = sdf.parse(phoneObject.optString("dateExpiry"), ParsePosition(0))
            phoneLocal.dateExpiry = mDate?.time
            userDao.saveOrUpdatePhone(phoneLocal)
        }

        /**
         * At this point after a successful sign in and the phone numbers are saved,
         * a splash event is sent to the user and then redirect him/her to a different activity*/

        _viewModelEventBridge.value = ViewModelEventBridge("toMain", "Done")
    }
}
