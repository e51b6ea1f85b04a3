/*
 * Holds a read-only LiveData of command events for the logout screen, backed by a private mutable
 * copy. On creation it opens the app database and keeps its user and contact DAOs.
 */
package com.zalveto.app.ui.nav.ui.logout

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.ContactDao
import com.zalveto.app.db.UserDao

class LogoutViewModel(application: Application) : AndroidViewModel(application) {
    val TAG = "AppMainViewModel"

    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge
    private val userDao: UserDao
    private val contactDao: ContactDao

    init {

        // viewModelScope is cancelled when this view model is cleared.
        val db = AppDatabase.getInstance(application, viewModelScope)
        userDao = db.userDao()
        contactDao = db.contactDao()
    }
}
