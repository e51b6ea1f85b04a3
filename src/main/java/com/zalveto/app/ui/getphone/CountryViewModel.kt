/*
 * Holds two LiveData streams, an event bridge and a country list. Each is exposed as a read-only
 * view over a private MutableLiveData, so only this class can set their values.
 */
package com.zalveto.app.ui.getphone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalveto.app.data.vo.ViewModelEventBridge

class CountryViewModel(application: Application) : AndroidViewModel(application) {
    val TAG = "CountryViewModel"

    private val _viewModelEventBridge = MutableLiveData<ViewModelEventBridge<Any>>()
    val viewModelEventBridge: LiveData<ViewModelEventBridge<Any>> = _viewModelEventBridge

    private val _allCountries = MutableLiveData<List<CountryVO>>()
    val allCountries: LiveData<List<CountryVO>> = _allCountries
}
