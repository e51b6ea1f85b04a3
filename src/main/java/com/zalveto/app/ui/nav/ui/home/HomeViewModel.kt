/*
 * Loads the home screen's data for AppConstants.loggedInUser and reports results through LiveData
 * that HomeFragment observes. loadInitialData launches two coroutines in viewModelScope. One sets
 * the greeting text. The other fetches api/user/phones with the user's bearer token. A successful
 * response goes through syncPhones, which upserts each phone via UserDao and then posts a "phones"
 * event. A failed request posts "loginError" for HTTP 401 or "error" with the ANError otherwise.
 * All screen events share the single _viewModelEventBridge, so a new event replaces the last one.
 */
package com.zalveto.app.ui.nav.ui.home

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.net.HttpURLConnection
import java.text.ParsePosition
import java.text.SimpleDateFormat

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    val TAG = "HomeViewModel"
    private val _text = MutableLiveData<String>()

    val text: LiveData<String> = _text
    /**
     * The mutable side is internal; the UI sees it only through the read-only viewModelEventBridge
     * below.
     */
    internal val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>>
        get() = _viewModelEventBridge

    private val repositoryUser: UserDao

    init {
        // The database is opened with viewModelScope, and its UserDao backs every phone read and
        // write here.
        val database = AppDatabase.getInstance(application,  viewModelScope)
        repositoryUser = database.userDao()
    }

    fun loadInitialData(){
        updateUserDetails()
        updateUserPhoneDetails()
    }
    fun updateUserDetails() = viewModelScope.launch{
        Log.d(TAG, "updateUserDetails called")
        val userDao  = AppConstants.loggedInUser
        _text.value = "Welcome " +  userDao?.displayName
    }

    fun updateUserPhoneDetails() = viewModelScope.launch {
        val userDao  = AppConstants.loggedInUser
        // With no logged-in user, no request is made and no event is posted.
        if (userDao!=null) {
            AndroidNetworking.get(AppConstants.BASE_URL + "api/user/phones")
                    .addHeaders("Authorization", "Bearer " + userDao.authToken)
                    .build()
                    .getAsJSONArray(object : JSONArrayRequestListener {

                        override fun onResponse(response: JSONArray) {
                            // Saving runs in a separate coroutine started by syncPhones, not
                            // inside this callback.
                            syncPhones(userDao.id, response)}
                        override fun onError(anError: ANError) {
                            // Only HTTP 401 maps to "loginError", which makes HomeFragment sign
                            // out. Every other failure code goes to the "error" branch.
                            if (anError.errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                _viewModelEventBridge.value = ViewModelEventBridge("loginError", "")
                            } else {
                                Log.d(TAG, "Error with code " + anError.errorCode + ", with body " + anError.errorBody + ",with Detail " + anError.errorDetail)
                                _viewModelEventBridge.value = ViewModelEventBridge("error", anError)
                            }
                        }
                    })
        }
    }

    /**
     * Each entry must carry "phoneNumber", because org.json's getString throws when it is missing.
     * A phone already stored for this number and user is reused, so a repeated entry updates one
     * row instead of adding a second. A phone not yet stored is created with the server's "id".
     */
    fun syncPhones(userId: String, phoneArray: JSONArray) = viewModelScope.launch {
        Log.d(TAG, "Phone size = " + repositoryUser.getAllPhones(userId).size)
        var phoneDetails = "You currently have " + phoneArray.length() + " Phone(s). \n"
        phoneDetails+=" <ul>"
        for (i in 0 until phoneArray.length()) {
            val item = phoneArray.getJSONObject(i)
            phoneDetails = "$phoneDetails<li>" + item.getString("phoneNumber") + "</li>"
            var userPhone = repositoryUser.getPhone(item.getString("phoneNumber"), userId);
            if (userPhone == null) {
                userPhone = UserPhone(item.getString("id"))
                userPhone.phoneNumber = item.optString("phoneNumber")
            }
            // These fields are overwritten on every sync. optString yields an empty string for
            // absent keys.
            userPhone.friendlyName = item.optString("friendlyName")
            userPhone.status = item.optString("status")
            val format = SimpleDateFormat(AppConstants.MONGO_DAT_FORMAT)
            // A missing or malformed "dateExpiry" parses to null and leaves the expiry unset.
            val millis = format.parse(item.optString("dateExpiry"), ParsePosition(0))
            // The stored expiry is epoch milliseconds taken from the parsed Date.
            userPhone.dateExpiry = millis?.time
            repositoryUser.saveOrUpdatePhone(userPhone)
        }
        // Posted only after every entry has been saved, carrying the raw array for the fragment to
        // render.
        _viewModelEventBridge.value = ViewModelEventBridge("phones", phoneArray)
    }
}
