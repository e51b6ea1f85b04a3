/*
 * Receives trash row clicks, naming the fax and the clicked part.
 */
package com.zalveto.app.ui.nav.ui.tab.trash

import com.zalveto.app.data.vo.FaxLogVO

interface OnItemClickListener {
    fun onItemClicked(faxLogVO: FaxLogVO, component: String)
}
