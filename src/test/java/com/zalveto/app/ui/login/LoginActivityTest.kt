/*
 * Drives the login screen under Robolectric against a local FaxServer. Each test starts the
 * server, seeds Ann's account with account, and fills and submits the form with login. It then
 * waits on a toast, a started activity or a dialog before asserting. assertLoggedInAndMainOpened
 * holds the checks shared by the plain and two-factor logins: AppMainActivity is started, a
 * welcome toast is shown, and both phones and the contact have reached the local database db.
 */
package com.zalveto.app.ui.login

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.nav.AppMainActivity
import faxserver.FaxServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTestSupport() {

    /**
     * Seeds the account every test logs in with: two phones and one contact. The contact is posted
     * over HTTP to the contacts endpoint with a bearer token the server issues for Ann. The
     * response is only closed, never checked, so a failed post shows up later as a missing contact
     * in assertLoggedInAndMainOpened.
     */
    private fun account(server: FaxServer) {
        server.createAccount("Ann", "Lee", "ann@example.com", "5550100", "secret1")
        server.addPhone("ann@example.com", "+14155550100")
        // The dateExpiry entry is removed from what addPhone returns for the second phone;
        // assertLoggedInAndMainOpened still expects this phone among the stored ones.
        server.addPhone("ann@example.com", "+14155550101").remove("dateExpiry")
        val contact = """[{"contactName":"Cy","email":"cy@example.com","phoneNumber":"+12125550103"}]"""
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "api/payload/contacts/addorupdate")
            .header("Authorization", "Bearer " + server.issueToken("ann@example.com"))
            .post(contact.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    /**
     * Builds a fully set-up LoginActivity, fills both fields and clicks Login. It returns before
     * the server answers, so every caller has to waitFor the outcome.
     */
    private fun login(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.username).setText(username)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
        return activity
    }

    private fun assertLoggedInAndMainOpened(activity: LoginActivity) {
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with nextStartedActivity.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(AppMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("Welcome Ann Lee", ShadowToast.getTextOfLatestToast())
        runBlocking {
            val user = db.userDao().getActiveUser()!!
            assertEquals("ann@example.com", user.email)
            // The phones are sorted before comparing, so the check does not depend on the order
            // the dao returns them in.
            assertEquals(listOf("+14155550100", "+14155550101"), db.userDao().getAllPhones(user.id).map { it.phoneNumber }.sortedBy { it })
            assertEquals(listOf("Cy"), db.contactDao().getAllContacts(user.id).map { it.contactName })
        }
    }

    @Test
    fun wrongCredentialsClearPasswordAndToast() {
        val server = startServer()
        account(server)
        val activity = login("ann@example.com", "wrong")
        // With a wrong password the toast is the only signal to wait on; after it, the password
        // field must be empty and nothing must have been started.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wrong credentials", ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.findViewById<EditText>(R.id.password).text.toString())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun rightCredentialsStoreUserPhonesContactsAndOpenMain() {
        val server = startServer()
        account(server)
        assertLoggedInAndMainOpened(login("ann@example.com", "secret1"))
    }

    @Test
    fun secondFactorAsksForTheCodeThenFinishesTheLogin() {
        val server = startServer()
        account(server)
        // With two-factor enabled, the first click only reveals the tfa_etx code field and starts
        // nothing. The code the server holds for this pending login is then typed in, and a second
        // Login click completes the normal successful path.
        server.enableTwoFactor("ann@example.com")
        val activity = login("ann@example.com", "secret1")
        val codeField = activity.findViewById<EditText>(R.id.tfa_etx)
        waitFor { codeField.visibility == View.VISIBLE }
        assertNull(shadowOf(activity).peekNextStartedActivity())
        codeField.setText(server.pendingLoginCode("ann@example.com"))
        activity.findViewById<Button>(R.id.login).performClick()
        assertLoggedInAndMainOpened(activity)
    }

    @Test
    fun forgotPasswordChecksTheEmailAndReportsTheServerAnswer() {
        val server = startServer()
        account(server)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val username = activity.findViewById<EditText>(R.id.username)
        val forgot = activity.findViewById<TextView>(R.id.forgotText)
        // "ann@" fails the local email check: the field gets an error and no dialog appears, which
        // shows no request was answered.
        username.setText("ann@")
        forgot.performClick()
        assertNotNull(username.error)
        assertNull(ShadowDialog.getLatestDialog())

        for ((email, message) in listOf(
            "ann@example.com" to "Password successfully reset. New password has been emailed.",
            "nobody@example.com" to "Provided email is not registered.")) {
            // The previous dialog is remembered so the wait ends only on a new one; otherwise the
            // first email's dialog would satisfy the second wait at once.
            val before = ShadowDialog.getLatestDialog()
            username.setText(email)
            forgot.performClick()
            waitFor { ShadowDialog.getLatestDialog() !== before }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text)
            // Each answer dialog is dismissed with its positive button before the next email is
            // tried.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
    }
}
