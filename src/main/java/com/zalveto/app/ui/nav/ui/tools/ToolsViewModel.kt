/*
 * Holds a fixed label for the tools screen, exposed as read-only LiveData while the mutable source
 * stays private.
 */
package com.zalveto.app.ui.nav.ui.tools

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ToolsViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is tools Fragment"
    }
    val text: LiveData<String> = _text
}
