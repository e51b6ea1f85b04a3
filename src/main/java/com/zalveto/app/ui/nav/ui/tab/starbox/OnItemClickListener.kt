/*
 * Declares the callback through which starbox list rows report clicks.
 */
package com.zalveto.app.ui.nav.ui.tab.starbox

import com.zalveto.app.data.vo.FaxLogVO

interface OnItemClickListener {
    fun onItemClicked(faxLogVO: FaxLogVO, component: String)
}
