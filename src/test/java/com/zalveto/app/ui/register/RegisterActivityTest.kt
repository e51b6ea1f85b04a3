/*
 * Tests the registration form against a test server. Invalid input must mark fields with errors
 * and create no account. A valid signup shows a success dialog that leads to login, and the same
 * email again must get the duplicate-email error. A stopped server must give the failure dialog.
 * submit fills every field on a fresh activity and taps submit, with only the email and the two
 * passwords changing between calls.
 */
package com.zalveto.app.ui.register

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest : AppTestSupport() {

    /**
     * confirm defaults to password, so calls match the passwords unless they pass a third
     * argument.
     */
    private fun submit(email: String, password: String, confirm: String = password): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.register_first_name).setText("Bob")
        activity.findViewById<EditText>(R.id.register_last_name).setText("Ray")
        activity.findViewById<EditText>(R.id.register_phone).setText("5550111")
        activity.findViewById<EditText>(R.id.register_email).setText(email)
        activity.findViewById<EditText>(R.id.register_password).setText(password)
        activity.findViewById<EditText>(R.id.register_password_2).setText(confirm)
        activity.findViewById<Button>(R.id.registerSubmit).performClick()
        return activity
    }

    /**
     * The dialog follows an async reply, so it polls until any dialog exists and then casts the
     * latest one.
     */
    private fun awaitDialog(): AlertDialog {
        waitFor { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun badFormMarksFieldsAndSendsNothing() {
        val server = startServer()
        // A bad email, a short password and a mismatched confirm each put an error on their own
        // field.
        var activity = submit("not-an-email", "short", "other")
        assertNotNull(activity.findViewById<EditText>(R.id.register_email).error)
        assertNotNull(activity.findViewById<EditText>(R.id.register_password).error)
        assertNotNull(activity.findViewById<EditText>(R.id.register_password_2).error)

        // With a valid email and long passwords that differ, only the confirm field is marked.
        activity = submit("bob@example.com", "longenough1", "longenough2")
        assertNull(activity.findViewById<EditText>(R.id.register_email).error)
        assertNotNull(activity.findViewById<EditText>(R.id.register_password_2).error)
        // issueToken throws for this email, showing that no account was created.
        assertThrows(IllegalArgumentException::class.java) { server.issueToken("bob@example.com") }
    }

    @Test
    fun signupLeadsToLoginAndTheSameEmailIsMarkedDuplicate() {
        val server = startServer()
        val first = submit("bob@example.com", "longenough1")
        val dialog = awaitDialog()
        assertEquals("Successfully registered. Please login", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(first).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        // Now issueToken succeeds, so the account exists on the server.
        server.issueToken("bob@example.com")

        val again = submit("bob@example.com", "longenough1")
        val email = again.findViewById<EditText>(R.id.register_email)
        // The duplicate reply arrives asynchronously, so the error is polled.
        waitFor { email.error != null }
        assertEquals(again.getString(R.string.duplicate_email), email.error.toString())
    }

    @Test
    fun unreachableServerShowsTheFailureDialog() {
        // Stopping a fresh server makes the request fail.
        startServer().stop()
        submit("bob@example.com", "longenough1")
        assertEquals("Registration failed please try again!",
            awaitDialog().findViewById<TextView>(android.R.id.message)!!.text)
    }
}
