/*
 * Hosts the Inbox and Outbox tabs. onCreateView inflates the layout and makes the no-number
 * message open the Price activity. onViewCreated then rebuilds two lists of titles and fragments,
 * passes them to ViewPagerAdapter and links the TabLayout to the ViewPager. The two lists pair up
 * by index: position 0 is titled Inbox and shows InboxFragment, and position 1 is Outbox.
 */
package com.zalveto.app.ui.nav.ui.tab

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.zalveto.app.R
import com.zalveto.app.ui.nav.ui.tab.inbox.InboxFragment
import com.zalveto.app.ui.nav.ui.tab.outbox.OutboxFragment
import com.zalveto.app.ui.price.Price
import com.google.android.material.tabs.TabLayout

class TabLayoutFragment : Fragment() {
    val listFragments: MutableList<Fragment> = ArrayList()
    val listTitles: MutableList<String> = ArrayList()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_tab_layout, container, false)
        root.findViewById<View>(R.id.no_number_message).setOnClickListener { v -> moveToGetNumberNew() }
        return root
    }

    fun moveToGetNumberNew() {
        val intent = Intent(context, Price::class.java)
        startActivity(intent)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // On the back stack this fragment outlives its view, so a new view refills the lists.
        listTitles.clear()
        listFragments.clear()
        listTitles.add("Inbox")
        listTitles.add("Outbox")
        listFragments.add(InboxFragment())
        listFragments.add(OutboxFragment())
        // childFragmentManager ties the page fragments to this fragment rather than to the
        // activity.
        val adapter = ViewPagerAdapter(childFragmentManager, listFragments, listTitles)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // setupWithViewPager creates one tab per adapter page, each titled from getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById(R.id.viewPager))
    }
}
