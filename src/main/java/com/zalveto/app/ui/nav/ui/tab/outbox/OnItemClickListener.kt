/*
 * Interface for passing a tapped fax log and a label for the control that was tapped.
 */
package com.zalveto.app.ui.nav.ui.tab.outbox

import com.zalveto.app.data.vo.FaxLogVO

interface OnItemClickListener {
    fun onItemClicked(faxLog: FaxLogVO, component: String)
}
