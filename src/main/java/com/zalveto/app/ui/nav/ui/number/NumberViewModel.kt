/*
 * Reads the logged-in user's stored phones and reports the first number. It also adds a number
 * through the backend's add-new-phone endpoint and saves the returned record locally on success.
 * Both flows report only through one LiveData, where outcomes are told apart by command name.
 * AppConstants.loggedInUser is read at each call, and when it is null nothing is loaded or sent.
 */
package com.zalveto.app.ui.nav.ui.number

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Publishes results to the UI through one LiveData stream, where each event carries a command name
 * ("phone", "phones", "newPhonePurchase", "twilioError", "loginError", "error") and a payload.
 */
class NumberViewModel(application: Application) : AndroidViewModel(application) {

    val TAG = "NumberViewModel"

    /**
     * The DAO is given viewModelScope, and the DAO calls below run in coroutines of that scope,
     * which are cancelled when the model is cleared.
     */
    private val repositoryUser = AppDatabase.getInstance(application, viewModelScope).userDao()

    /**
     * Written with .value, which LiveData allows only on the main thread; viewModelScope
     * coroutines run there.
     */
    internal val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    /*
         Load phone data
     */
    fun loadPhoneData() = viewModelScope.launch {
        val user = AppConstants.loggedInUser ?: return@launch

        val phones = repositoryUser.getAllPhones(user.id)
        Log.d(TAG, "Phone size = " + phones.size)
        // Only the first stored phone is reported. An empty list is posted as "phones".
        if (phones.size > 0) {
            // A null number is posted as an empty string, so this payload is always a String.
            _viewModelEventBridge.value = ViewModelEventBridge("phone", phones[0].phoneNumber ?: "")
        } else {
            _viewModelEventBridge.value = ViewModelEventBridge("phones", phones)
        }
    }

    /*
        Add the given phone number to the logged-in user's account
     */
    fun purchaseNumber(realPhone: String) {
        val loggedInUser = AppConstants.loggedInUser

        // The request body is just the number, e.g. {"phone":"+15551234567"}.
        val jsonObjectSearchParam = JSONObject()
        jsonObjectSearchParam.put("phone", realPhone)

        if (loggedInUser != null) {
            AndroidNetworking.post(AppConstants.BASE_URL + "api/user/add-new-phone")
                .addHeaders("Authorization", "Bearer " + loggedInUser.authToken)
                .addJSONObjectBody(jsonObjectSearchParam)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // Compared ignoring case, so "SUCCESS" also counts; a missing result reads
                        // as "" and posts the failure event with the whole response.
                        if ("success".equals(response.optString("result"), ignoreCase = true)) {
                            //Save phone to DB
                            saveNewlyPurchasedPhone(response)
                        } else {
                            _viewModelEventBridge.value =
                                ViewModelEventBridge("twilioError", response)
                        }
                    }

                    override fun onError(error: ANError) {
                        // A 401 maps to a login event with an empty payload; any other code is
                        // logged and the ANError itself becomes the payload.
                        if (error.errorCode == 401) {
                            _viewModelEventBridge.value = ViewModelEventBridge("loginError", "")
                        } else {
                            Log.d(
                                TAG, "Error with code " + error.errorCode
                                        + ", with body " + error.errorBody
                                        + ",with Detail " + error.errorDetail
                            )
                            _viewModelEventBridge.value = ViewModelEventBridge("error", error)
                        }
                    }
                })
        }
    }

    fun saveNewlyPurchasedPhone(phoneJson: JSONObject) = viewModelScope.launch {
        // getString throws JSONException when id is absent, ending the coroutine before anything
        // is saved or posted; optString below yields "" for missing fields.
        val id = phoneJson.getString("id")
        val phone = UserPhone(id)
        phone.phoneNumber = phoneJson.optString("phoneNumber")
        phone.friendlyName = phoneJson.optString("friendlyName")
        val loggedInUser = AppConstants.loggedInUser
        // Read again here, so the phone gets a null userId if the user logged out before the
        // response arrived.
        phone.userId = loggedInUser?.id
        repositoryUser.saveOrUpdatePhone(phone)
        _viewModelEventBridge.value = ViewModelEventBridge("newPhonePurchase", phone)
    }
}
