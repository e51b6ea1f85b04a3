/*
 * Reads the logged-in user's stored phones from the local database and posts the first number as a
 * "phone" event for ProfileFragment. With no logged-in user or no stored phones, nothing is
 * posted. The private backing LiveData is written only here, on viewModelScope's main dispatcher.
 */
package com.zalveto.app.ui.nav.ui.profile

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    val TAG = "ProfileViewModel"

    private val repositoryUser = AppDatabase.getInstance(application, viewModelScope).userDao()

    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge


    fun loadProfileData() = viewModelScope.launch {
        val user = AppConstants.loggedInUser ?: return@launch

        val phones = repositoryUser.getAllPhones(user.id)
        Log.d(TAG, "Phone size = " + phones.size)
        if (phones.size > 0) {
            // A null number becomes "", keeping the payload a String.
            _viewModelEventBridge.value = ViewModelEventBridge("phone", phones[0].phoneNumber ?: "")
        }
    }
}
