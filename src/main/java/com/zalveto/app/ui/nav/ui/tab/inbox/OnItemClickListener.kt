/*
 * Lets a list report a clicked fax log together with a component string.
 */
package com.zalveto.app.ui.nav.ui.tab.inbox

import com.zalveto.app.data.vo.FaxLogVO

interface OnItemClickListener {

    fun onItemClicked(faxLogVO: FaxLogVO, component: String)


}
