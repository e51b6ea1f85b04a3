/*
 * Serves ViewPager pages from two lists read at the same index. getCount follows listFragments, so
 * listTitles needs at least as many entries, or getPageTitle throws IndexOutOfBoundsException.
 */
package com.zalveto.app.ui.nav.ui.tab

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter(
    val fragmentManager: FragmentManager,
    val listFragments: List<Fragment>,
    val listTitles: List<String>
) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        return listFragments[position]
    }

    override fun getCount(): Int {
        return listFragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return listTitles[position]
    }
}
