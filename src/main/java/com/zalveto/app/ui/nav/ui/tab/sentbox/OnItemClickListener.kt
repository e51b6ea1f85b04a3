package com.zalveto.app.ui.nav.ui.tab.sentbox

import com.zalveto.app.data.vo.FaxLogVO

//This is the callback mechanism used to pass the on click events from Adapter to Fragment so that , the fragment can manage further life cycle of this view.
//This is very similar to Callback function calls from C-Programming.
interface OnItemClickListener {
    /**
     * component is matched case-insensitively by the fragment: "star" toggles the star, "itemView"
     * opens the detail screen, anything else is ignored.
     */
    fun onItemClicked(faxLogVO: FaxLogVO,component: String)
}
