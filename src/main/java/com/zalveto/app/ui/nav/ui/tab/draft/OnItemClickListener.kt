/*
 * Row callback that receives the tapped draft and a tag naming the tapped component.
 */
package com.zalveto.app.ui.nav.ui.tab.draft

import com.zalveto.app.data.domain.DraftFax

interface OnItemClickListener {
    fun onItemClicked(draftFax: DraftFax, component: String)
}
