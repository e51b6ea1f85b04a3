/*
 * Walks the contacts list of the main screen through sync, add, edit and delete, then checks the
 * same list used as a picker in ContactSelectActivity. The detail screen is started for a result.
 * Because the two activities are built separately, openDetail builds ContactDetailActivity from
 * the recorded request, fillAndSave submits the form, and returnResult passes the result back to
 * the main screen by hand. Every change is checked on screen, and selected changes are also
 * checked in the local contact table and on the server.
 */
package com.zalveto.app.ui.nav.ui.contact

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.data.vo.ContactVO
import com.zalveto.app.ui.contact.ContactDetailActivity
import com.zalveto.app.ui.contact.ContactSelectActivity
import com.zalveto.app.ui.nav.AppMainActivity
import com.zalveto.app.ui.nav.ui.latestDialog
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.openMainScreen
import com.zalveto.app.ui.nav.ui.row
import com.zalveto.app.ui.nav.ui.texts
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactFragmentTest : AppTestSupport() {

    /**
     * Reads the first text line of every row; rows are created by laying the list out.
     */
    private fun names(list: RecyclerView) = list.texts(R.id.contact_text_line_1)

    /** The detail screen the main screen was asked to start, with the request that started it. */
    private fun openDetail(main: AppMainActivity): Pair<Intent, ContactDetailActivity> {
        // Taking the queued request consumes it, so each click that starts the detail screen must
        // be followed by exactly one openDetail.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        return request to Robolectric.buildActivity(ContactDetailActivity::class.java, request).setup().get()
    }

    /**
     * Fills the three fields and clicks Save; empty or malformed values are left for the detail
     * screen's own checks.
     */
    private fun fillAndSave(detail: ContactDetailActivity, name: String, fax: String, email: String) {
        detail.findViewById<EditText>(R.id.contact_detail_name).setText(name)
        detail.findViewById<EditText>(R.id.contact_detail_faxNumber).setText(fax)
        detail.findViewById<EditText>(R.id.contact_detail_email).setText(email)
        detail.findViewById<Button>(R.id.saveContact).performClick()
    }

    /** Waits for the detail screen to finish and hands its result back to the main screen. */
    private fun returnResult(main: AppMainActivity, detail: Pair<Intent, ContactDetailActivity>) {
        // Waiting for the detail screen to finish makes sure the save round trip is over before
        // its result code and intent are read.
        waitFor { detail.second.isFinishing }
        shadowOf(main).receiveResult(detail.first, shadowOf(detail.second).resultCode, shadowOf(detail.second).resultIntent)
    }

    @Test
    fun listSyncsThenAddEditDeleteAndSelect() {
        val server = startServer()
        val main = openMainScreen(server) {
            addContact("ann@example.com", "Bob Ray", "+14155550199")
            addContact("ann@example.com", "Cy Doe", "+14155550198")
        }
        val root = main.open(R.id.nav_contacts).requireView()
        val list = root.findViewById<RecyclerView>(R.id.contact_log_rc_view)
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Bob Ray", "Cy Doe"), names(list))
        val userId = AppConstants.loggedInUser!!.id
        // Also waits until both contacts are in the local table, since the edit below is checked
        // there by id.
        waitFor { runBlocking { db.contactDao().getAllContacts(userId) }.size == 2 }

        // Add: required fields and the email format are checked before anything is sent.
        root.findViewById<View>(R.id.fabContact).performClick()
        val add = openDetail(main)
        // An empty name, a blank fax " " and the malformed "dee@" must each set a field error, and
        // the screen must stay open.
        fillAndSave(add.second, "", " ", "dee@")
        for (id in listOf(R.id.contact_detail_name, R.id.contact_detail_faxNumber, R.id.contact_detail_email))
            assertNotNull(add.second.findViewById<EditText>(id).error)
        assertFalse(add.second.isFinishing)
        fillAndSave(add.second, "Dee Fox", "+14155550197", "dee@example.com")
        returnResult(main, add)
        waitFor { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Bob Ray", "Cy Doe", "Dee Fox"), names(list))

        // Edit: the tapped row opens filled in, and is updated in place and in the local table.
        list.row(0).performClick()
        val edit = openDetail(main)
        assertEquals("Bob Ray", edit.second.findViewById<EditText>(R.id.contact_detail_name).text.toString())
        // The email is left empty on edit and the save still finishes, so an empty email is
        // accepted.
        fillAndSave(edit.second, "Bob Ray Jr", "+14155550199", "")
        returnResult(main, edit)
        assertEquals(listOf("Bob Ray Jr", "Cy Doe", "Dee Fox"), names(list))
        // The id of row 0 is read from the adapter so the same contact can be looked up in the
        // local table.
        val bobId = (list.adapter as ContactListAdapter).getItemWithPosition(0).id
        assertEquals("Bob Ray Jr", runBlocking { db.contactDao().getContactById(bobId) }!!.contactName)

        // Delete: nothing on Cancel, removed after Yes; the server has every change.
        list.row(1).findViewById<View>(R.id.delete_contact).performClick()
        // Cancel removes nothing: after idling the main looper the list still has three rows.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, list.adapter!!.itemCount)
        list.row(1).findViewById<View>(R.id.delete_contact).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Bob Ray Jr", "Dee Fox"), names(list))
        // Polls the server's list until it matches the screen, showing that the add, edit and
        // delete all reached it.
        waitFor { server.contactNames("ann@example.com") == listOf("Bob Ray Jr", "Dee Fox") }

        // Select mode (for the send screen): no delete icons, a tap returns that contact.
        // Re-created (as on rotation), it shows the restored list alone.
        val select = Robolectric.buildActivity(ContactSelectActivity::class.java).setup().recreate().get()
        assertEquals(1, select.supportFragmentManager.fragments.filterIsInstance<ContactFragment>().size)
        val selectList = select.findViewById<RecyclerView>(R.id.contact_log_rc_view)
        waitFor { selectList.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, selectList.row(1).findViewById<View>(R.id.delete_contact).visibility)
        selectList.row(1).performClick()
        assertTrue(select.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The chosen contact comes back as JSON in the "result" extra. Row 1 is "Dee Fox" because
        // Cy was deleted above.
        val chosen = Gson().fromJson(shadowOf(select).resultIntent.getStringExtra("result"), ContactVO::class.java)
        assertEquals("Dee Fox" to "+14155550197", chosen.contactName to chosen.phoneNumber)
    }
}
