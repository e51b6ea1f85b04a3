/*
 * Sends the registration form to the server and turns the reply into a named event for
 * RegisterActivity. doRegistration builds a JSON body and posts it asynchronously. The listener
 * maps the answer to RegDone, RegDuplicate, RegFailed or RegError on a LiveData that the activity
 * observes. Each event carries either the response JSON or the network error.
 */
package com.zalveto.app.ui.register

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.zalveto.app.data.domain.User
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import org.json.JSONObject

class RegisterViewModel (application: Application) : AndroidViewModel(application) {

    val TAG = "RegisterViewModel"
    /**
     * Because LiveData keeps its latest value, an observer attached later, such as a recreated
     * activity, receives the last event again.
     */
    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge
    private val repository: UserDao

    init {
        repository = AppDatabase.getInstance(application, viewModelScope).userDao()
    }


    /**
     * Returns at once; the outcome arrives later only through viewModelEventBridge.
     */
    fun doRegistration(user: User, password: String) {
        val jsonRequest = JSONObject()
        jsonRequest.put("firstName", user.firstName)
        jsonRequest.put("lastName", user.lastName)
        jsonRequest.put("email", user.email)
        jsonRequest.put("phone", user.phone)
        jsonRequest.put("password", password)

        AndroidNetworking.post(AppConstants.BASE_URL + "register/signup")
                .addJSONObjectBody(jsonRequest)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {

                    override fun onResponse(response: JSONObject) {
                        Log.d(TAG, response.toString())
                        val strResp = response.toString()
                        Log.d(TAG, strResp)
                        // parsing the string
                        val jsonObj = JSONObject(strResp)

                        // A responseCode of 1 means success and 2 means a duplicate account; any
                        // other value, for example 0, becomes RegFailed.
                        if (1 == jsonObj.getInt("responseCode")) {
                            _viewModelEventBridge.value = ViewModelEventBridge("RegDone", jsonObj)
                        } else if (2  == jsonObj.getInt("responseCode")) {
                            _viewModelEventBridge.value = ViewModelEventBridge("RegDuplicate", jsonObj)
                        } else {
                            _viewModelEventBridge.value = ViewModelEventBridge("RegFailed", jsonObj)
                        }
                    }

                    override fun onError(error: ANError) {
                        Log.d(TAG, error.toString())
                        // Request or transport failures end here, and the activity shows the same
                        // dialog as for RegFailed.
                        _viewModelEventBridge.value = ViewModelEventBridge("RegError", error)
                    }

                })
    }

    }
