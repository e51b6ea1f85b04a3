/*
 * Backs the file preview screen: it opens the app database for its DAOs and forwards download
 * requests to NetworkCall. It passes along the private MutableLiveData, so results come back as
 * events that the activity observes through the read-only viewModelEventBridge.
 */
package com.zalveto.app.ui.preview

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.ContactDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.network.NetworkCall

class FilePreviewViewModel(application: Application) : AndroidViewModel(application) {

    val TAG = "FilePreviewViewModel"

    private val _viewModelEventBridge: MutableLiveData<ViewModelEventBridge<Any>> = MutableLiveData()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    private val userDao: UserDao
    private val contactDao: ContactDao

    init {
        // The database is opened with viewModelScope, which is cancelled when this view model is
        // cleared.
        val database = AppDatabase.getInstance(application, viewModelScope)
        userDao = database.userDao()
        contactDao = database.contactDao()
    }

    /**
     * Forwards the request together with this class's log tag and event LiveData; no state is kept
     * here.
     */
    fun downloadFaxFile(fileURL: String, dirPath: String, fileName: String) {
        NetworkCall.downloadFaxFile(fileURL, dirPath, fileName, _viewModelEventBridge, TAG)
    }

}
