/*
 * Tests the number screen's purchase flow. A country is picked in CountryListActivity, a type and
 * area code in SearchPhoneParamActivity, and the choice is passed back down the chain of results
 * to the fragment. Each child activity is built from the request its parent recorded, and its
 * result is handed to that parent with receiveResult. The purchase helper confirms the cost dialog
 * and returns the text of the answer dialog. Other tests cover a search with an empty type
 * spinner, and a purchase error dialog that must not be shown again after recreation.
 */
package com.zalveto.app.ui.nav.ui.number

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.getphone.CountryListActivity
import com.zalveto.app.ui.getphone.SearchPhoneParamActivity
import com.zalveto.app.ui.nav.AppMainActivity
import com.zalveto.app.ui.nav.ui.latestDialog
import com.zalveto.app.ui.nav.ui.message
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.openMainScreen
import com.zalveto.app.ui.nav.ui.tap
import com.zalveto.app.ui.nav.ui.texts
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NumberFragmentTest : AppTestSupport() {

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Taps Purchase, confirms the cost, and returns the message of the dialog that answers. */
    private fun purchase(root: View): String {
        root.findViewById<Button>(R.id.frgnum_purchase_btn).performClick()
        val confirm = latestDialog()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { latestDialog() !== confirm }
        return latestDialog().message()
    }

    @Test
    fun pickCountryTypeAreaAndNumberThenBuyIt() {
        val server = startServer()
        val main = openMainScreen(server)
        val root = main.open(R.id.nav_number).requireView()

        // Purchase with no country or number chosen only shows a prompt dialog, which is dismissed
        // here.
        root.findViewById<Button>(R.id.frgnum_purchase_btn).performClick()
        assertEquals("Please select country and phone number", latestDialog().message())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Country list from the server, sorted by name; a tap opens the search for that country.
        root.findViewById<View>(R.id.country_box_text_lv).performClick()
        // The request is kept because the country list's result must later be delivered to the
        // main screen with it.
        val countryRequest = shadowOf(main).nextStartedActivityForResult.intent
        val countries = Robolectric.buildActivity(CountryListActivity::class.java, countryRequest).setup().get()
        val countryList = countries.findViewById<RecyclerView>(R.id.country_list_rc_view)
        // Three countries arrive sorted by name, so position 2 is "United States".
        waitFor { countryList.adapter!!.itemCount == 3 }
        assertEquals(listOf("Canada", "United Kingdom", "United States"), countryList.texts(R.id.country_list_text_line_1))
        countryList.tap(2)

        // Phone types of that country, then numbers of the chosen type and area code.
        val searchRequest = shadowOf(countries).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(SearchPhoneParamActivity::class.java, searchRequest).setup().get()
        assertEquals("United States", text(search.window.decorView, R.id.spp_text_country_name))
        val types = search.findViewById<Spinner>(R.id.spp_spinner_phone_type)
        // The spinner fills asynchronously; index 0 is "local".
        waitFor { types.adapter?.count == 2 }
        assertEquals(listOf("local", "tollFree"), (0 until 2).map { types.adapter.getItem(it) })
        types.setSelection(0)
        // The area code is padded with spaces, yet the result rows are all in 415, so surrounding
        // spaces are tolerated.
        search.findViewById<EditText>(R.id.spp_edit_postal_code).setText(" 415 ")
        search.findViewById<Button>(R.id.spp_search_btn).performClick()
        val phoneList = search.findViewById<RecyclerView>(R.id.spp_phone_list_rc_view)
        waitFor { phoneList.adapter!!.itemCount > 0 }
        assertEquals(listOf("(415) 555-0101", "(415) 555-0102"), phoneList.texts(R.id.ssp_phone_list_text_line_1))
        assertEquals("San Francisco-CA", phoneList.texts(R.id.ssp_phone_list_text_line_3)[1])
        // Row 1 is (415) 555-0102, which is +14155550102 below.
        phoneList.tap(1)

        // The choice travels back through the country list to the number screen.
        assertTrue(search.isFinishing)
        // Results travel back in two steps, search to countries and then countries to main. Each
        // parent must already be finishing once it has received its child's result.
        shadowOf(countries).receiveResult(searchRequest, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertTrue(countries.isFinishing)
        shadowOf(main).receiveResult(countryRequest, shadowOf(countries).resultCode, shadowOf(countries).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val formatted = PhoneNumberUtils.formatNumber("+14155550102", "US")
        assertEquals("United States", text(root, R.id.country_box_text_2))
        assertEquals(formatted, text(root, R.id.frgnum_phone_text))
        assertEquals("United States - San Francisco-CA", text(root, R.id.frgnum_phone_country_text))

        // Unpaid account: the purchase error; paid: bought, saved and shown as the user's number.
        assertEquals("Error in number purchased. Please try again or contact support", purchase(root))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        server.markPaid("ann@example.com")
        assertEquals("Number Successfully purchased", purchase(root))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After success the screen switches to owned-number mode: the heading changes, Purchase is
        // hidden, and the number is in the local phone table.
        waitFor { text(root, R.id.yourNumberTxt) == "Your Fax Number" }
        assertEquals(View.GONE, root.findViewById<View>(R.id.frgnum_purchase_btn).visibility)
        val saved = runBlocking { db.userDao().getAllPhones(AppConstants.loggedInUser!!.id) }
        assertEquals(listOf("+14155550102"), saved.map { it.phoneNumber })

        // An owned number is shown on opening, with no country picker.
        val again = main.open(R.id.nav_number).requireView()
        waitFor { text(again, R.id.yourNumberTxt) == "Your Fax Number" }
        assertEquals(formatted, text(again, R.id.frgnum_phone_text))
        assertEquals(View.GONE, again.findViewById<View>(R.id.country_box_text_lv).visibility)
    }

    @Test
    fun searchWithNoPhoneTypeInTheSpinnerDoesNothing() {
        // No user is logged in, so no phone types load and the spinner stays empty.
        val request = Intent(app, SearchPhoneParamActivity::class.java).putExtra("request", """{"countryCode":"US"}""")
        val search = Robolectric.buildActivity(SearchPhoneParamActivity::class.java, request).setup().get()
        search.findViewById<Button>(R.id.spp_search_btn).performClick()
        assertEquals(0, search.findViewById<RecyclerView>(R.id.spp_phone_list_rc_view).adapter!!.itemCount)
    }

    @Test
    fun noNumberMessageShowsAndAPurchaseErrorIsNotShownAgainOnRotation() {
        // The splash login is used only to set up the user; a second AppMainActivity is built and
        // its number fragment is driven directly.
        openMainScreen(startServer())
        val screen = Robolectric.buildActivity(AppMainActivity::class.java).setup()
        val number = screen.get().open(R.id.nav_number)
        waitFor { number.requireView().findViewById<View>(R.id.no_number_message).visibility == View.VISIBLE }
        // A result is delivered straight to the fragment with request code 100 and a JSON extra
        // naming a real phone, so Purchase has a number to buy.
        number.onActivityResult(100, Activity.RESULT_OK,
            Intent().putExtra("result", """{"for":"NumberFragment","realPhone":"+14155550102"}"""))
        assertEquals("Error in number purchased. Please try again or contact support", purchase(number.requireView()))
        val shown = latestDialog()
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation the latest dialog must be the same instance, so no new error dialog was
        // shown.
        assertSame(shown, latestDialog())
    }
}
