/*
 * Checks what the main screen does with a user stored in the local database and set as logged in:
 * the push token from FirebaseInstanceId is saved on the user row and sent to the server. It also
 * checks the drawer's logout, which after confirmation starts LoginActivity, finishes the main
 * screen and leaves no users in the local table.
 */
package com.zalveto.app.ui.nav

import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppMainActivityTest : AppTestSupport() {

    @Test
    fun registersThePushTokenAndLogsOutFromTheDrawer() {
        val server = startServer()
        val user = storeActiveUser(server)
        // The logged-in user is put into AppConstants with the stored auth token before the
        // activity is built.
        AppConstants.updateLoggedInUserJson(
            JSONObject().put("id", user.id).put("email", user.email).put("firstName", "Ann"), user.authToken!!)
        val activity = Robolectric.buildActivity(AppMainActivity::class.java).setup().get()

        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        // Polls until the stored user's pushToken equals the Firebase token; only then is the
        // server's copy compared.
        waitFor { runBlocking { db.userDao().getUserDetail(user.id)?.pushToken } == token }
        assertEquals(token, server.pushToken(user.email))

        // Logout is triggered through the drawer menu item and then confirmed with the dialog's
        // positive button.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        runBlocking {
            assertTrue(db.userDao().getAllUsers().isEmpty())
            assertEquals(null, db.userDao().getUserDetail(user.id))
        }
    }
}
