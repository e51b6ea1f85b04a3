/*
 * Holds a fixed share message in LiveData that starts with a value and exposes it read-only
 * through text, so only this class can change it.
 */
package com.zalveto.app.ui.nav.ui.share

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class ShareViewModel(application: Application) : AndroidViewModel(application) {

    private val _text = MutableLiveData<String>().apply {
        value = "Love SampleApp!!!. Share it with Friends."
    }
    val text: LiveData<String> = _text
}
