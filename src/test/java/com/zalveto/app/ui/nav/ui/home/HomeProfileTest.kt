/*
 * Checks the home and profile destinations after a splash login in which Ann has two phones, the
 * second with its dateExpiry removed. Home must show the welcome line, the phone count and both
 * numbers, and its button must lead to the number destination. Profile must show the user's names
 * and email and the first phone, formatted for the US.
 */
package com.zalveto.app.ui.nav.ui.home

import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.nav.ui.navHost
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeProfileTest : AppTestSupport() {

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsWelcomeAndPhonesProfileShowsUserAndFirstNumber() {
        val server = startServer()
        val main = openMainScreen(server) {
            addPhone("ann@example.com", "+14155550101")
            addPhone("ann@example.com", "+12125550103").remove("dateExpiry")
        }
        // Home is the screen shown straight after the splash, so the primary navigation fragment
        // at this point is the home fragment.
        val home = main.navHost.childFragmentManager.primaryNavigationFragment!!.requireView()
        // Phones load asynchronously, so the test waits on the count text. The number text holds
        // one phone per line, and blank lines are dropped before comparing.
        waitFor { text(home, R.id.text_user_phone_count) == "You currently have 2 Phone(s)." }
        assertEquals("Welcome Ann Lee", text(home, R.id.text_user_details))
        assertEquals(listOf("+14155550101", "+12125550103"),
            text(home, R.id.text_user_phone_details_number).lines().filter { it.isNotBlank() })
        assertEquals(View.GONE, home.findViewById<View>(R.id.homefrag_loading).visibility)
        home.findViewById<Button>(R.id.get_new_phone_btn).performClick()
        assertEquals(R.id.nav_number, main.navHost.navController.currentDestination!!.id)

        val profile = main.open(R.id.nav_profile).requireView()
        assertEquals(listOf("Ann", "Lee", "ann@example.com"),
            listOf(R.id.fname_name, R.id.lname_name, R.id.profile_email).map { text(profile, it) })
        // The expected text is built with PhoneNumberUtils for "US", so the check follows whatever
        // formatting the platform applies rather than a fixed string.
        waitFor { text(profile, R.id.profile_faxNumber) == PhoneNumberUtils.formatNumber("+14155550101", "US") }
    }
}
