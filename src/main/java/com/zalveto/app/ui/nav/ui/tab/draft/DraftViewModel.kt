/*
 * Holds the draft list for the draft tab and runs its database work. The DAOs come from the shared
 * AppDatabase at construction. updateDraftList loads the logged-in user's drafts into
 * allDraftLogs, and deleteDraft removes one draft by id, both as coroutines in viewModelScope.
 */
package com.zalveto.app.ui.nav.ui.tab.draft

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalveto.app.data.domain.DraftFax
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.db.FaxDao
import com.zalveto.app.db.UserDao
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DraftViewModel(application: Application) : AndroidViewModel(application) {
    val TAG: String = "DraftViewModel"

    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> get() = _viewModelEventBridge

    private val _allDraftLogs = MutableLiveData<List<DraftFax>>()
    val allDraftLogs: LiveData<List<DraftFax>> get() = _allDraftLogs

    private val userDao: UserDao
    private val faxDao: FaxDao

    init {
        val db = AppDatabase.getInstance(application, viewModelScope)
        userDao = db.userDao()
        faxDao = db.faxDao()
    }

    fun updateDraftList() = viewModelScope.launch {
        // With no logged-in user, nothing loads and allDraftLogs keeps its last value.
        AppConstants.loggedInUser?.let { latestUser ->
            val draftItems: List<DraftFax> = faxDao.getAllDrafts(latestUser.id)
            _allDraftLogs.value = draftItems
        }
    }

    /** Delete record from database **/
    fun deleteDraft(draftId: String) = viewModelScope.launch {
        // allDraftLogs is not reloaded here, so the shown list changes only through
        // updateDraftList or the adapter's removeItem.
        faxDao.deleteDraft(DraftFax(draftId))
    }
}
