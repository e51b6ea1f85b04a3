/*
 * Callback for a tapped contact, passing its ContactVO and a component string.
 */
package com.zalveto.app.ui.nav.ui.contact

import com.zalveto.app.data.vo.ContactVO

interface OnItemClickListener {
    fun onItemClicked(contactVO: ContactVO,component :String)
}
