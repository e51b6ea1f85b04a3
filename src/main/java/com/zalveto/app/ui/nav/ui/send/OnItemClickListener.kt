/*
 * Callback contract that reports a tapped item's id and component string.
 */
package com.zalveto.app.ui.nav.ui.send

interface OnItemClickListener {
    fun onItemClicked(itemId: String, component: String)
}
