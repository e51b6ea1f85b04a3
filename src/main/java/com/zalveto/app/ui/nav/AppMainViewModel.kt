/*
 * ViewModel that clears local user and contact data on logout and keeps the device's FCM push
 * token registered with the backend. checkFcmTokenStatus reads the stored token, loadFcmToken asks
 * Firebase for the current one, registerToken posts it to the server only when it differs, and
 * updateTokenLocation saves it locally after success. Results reach the UI through one LiveData as
 * ViewModelEventBridge values tagged "logout", "loginError", "error" or "fcmRegistration".
 * checkFcmTokenStatus and registerToken do nothing while AppConstants.loggedInUser is null.
 */
package com.zalveto.app.ui.nav

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.zalveto.app.data.domain.UserDetail
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.ContactDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppMainViewModel(application: Application) : AndroidViewModel(application) {

    val TAG = "AppMainViewModel"

    private val userDao: UserDao
    private val contactDao: ContactDao

    private val _viewModelEventBridge =
        MutableLiveData<ViewModelEventBridge<Any>>()

    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>>
        get() = _viewModelEventBridge

    /**
     * The two DAO vals are assigned inside apply on the database instance, so both are set before
     * any method can use them.
     */
    init {
        AppDatabase.getInstance(application, viewModelScope)
            .apply {
                userDao = userDao()
                contactDao = contactDao()
            }
    }

    /**
     * Deletes phone, user, user-detail and contact rows in that order, then calls
     * AppConstants.logout, and only then emits "logout" so observers react after local data is
     * gone.
     */
    fun logoutAction() = viewModelScope.launch {
        userDao.deleteAllPhone()
        userDao.deleteUsersAll()
        userDao.deleteUserDetails()
        contactDao.deleteAllContacts()

        AppConstants.logout()

        _viewModelEventBridge.value =
            ViewModelEventBridge("logout", "")
    }


    fun checkFcmTokenStatus() = viewModelScope.launch {
        // A missing detail row and a null stored token both pass null, so any token Firebase
        // returns counts as new and is registered.
        AppConstants.loggedInUser?.let { userAppData ->
            userDao.getUserDetail(userAppData.id)?.let {
                if (it.pushToken==null) {
                    loadFcmToken(null)
                } else {
                    loadFcmToken(it.pushToken)
                    Log.d(TAG, "FCM Token available.")
                }
            } ?: run {
                loadFcmToken(null)
            }
        }


    }

    fun loadFcmToken(oldToken: String?) {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "FCM Token getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token

                // The comparison ignores case, so a token differing from the stored one only in
                // letter case is not posted again.
                if(token != null && !token.equals(oldToken, true)){
                    registerToken(token)
                }
            })
    }

    fun registerToken(token: String?) {
        if(token != null) {
            AppConstants.loggedInUser?.let { userDetail ->
                val jsonObject = JSONObject()
                jsonObject.put("platform", "Android")
                    .put("token", token)

                // Posts {"platform":"Android","token":...} with a bearer header built from the
                // logged-in user captured when registerToken was called.
                AndroidNetworking.post(AppConstants.BASE_URL + "api/payload/pushtoken")
                    .addHeaders("Authorization", "Bearer ${userDetail.authToken}")
                    .addJSONObjectBody(jsonObject)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            // Only a "result" of "success", in any case, stores the token; any
                            // other response is dropped without an event.
                            if ("success".equals(response.optString("result"), true)) {
                                updateTokenLocation(token, userDetail.id)
                            }
                        }

                        override fun onError(anError: ANError) {
                            // A 401 emits "loginError"; every other failure is logged and emitted
                            // as "error" with the ANError as payload.
                            if (anError.errorCode == 401) {
                                _viewModelEventBridge.value =
                                    ViewModelEventBridge("loginError", "")

                            } else {
                                Log.d(TAG,"Error with code ${anError.errorCode}, with body ${anError.errorBody},with Detail ${anError.errorDetail}")
                                _viewModelEventBridge.value =
                                    ViewModelEventBridge("error", anError)
                            }
                        }
                    })
            }
        }
    }

    /**
     * Updates the existing detail row or creates one holding only the id and token, so the next
     * checkFcmTokenStatus passes this token and skips re-registration.
     */
    fun updateTokenLocation(token: String, userId: String) = viewModelScope.launch {
        userDao.getUserDetail(userId)?.let { userDetail ->
            userDetail.pushToken = token
            userDao.saveOrUpdateUserDetail(userDetail)
        } ?: run {
            userDao.saveOrUpdateUserDetail(UserDetail(userId).apply {
                pushToken = token
            })
        }

        _viewModelEventBridge.value =
            ViewModelEventBridge(
                "fcmRegistration",
                ""
            )
    }
}
