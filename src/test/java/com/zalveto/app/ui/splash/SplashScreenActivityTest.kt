/*
 * Tests where the splash screen leads once its timer ends. With no stored user it opens login.
 * With a stored user whose details and phones load, it opens the main screen. When the server
 * refuses the token it opens login, and a refused token also clears the local users. nextScreen
 * runs the timer on the main looper and returns the class name of the started screen.
 */
package com.zalveto.app.ui.splash

import androidx.lifecycle.ViewModelProvider
import com.zalveto.app.AppTestSupport
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.nav.AppMainActivity
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest : AppTestSupport() {

    /** Starts the splash, lets its timer run out, and returns the screen it opens. */
    private fun nextScreen(): String? {
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Idling for 1000 ms fires the splash timer, but the next screen may start only after
        // async work, so it is polled.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1000))
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    @Test
    fun emptyDatabaseOpensLogin() {
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    @Test
    fun storedUserFetchesDetailsAndPhonesThenOpensMain() {
        val server = startServer()
        storeActiveUser(server)
        server.addPhone("ann@example.com", "+14155550100")
        // The second phone has no dateExpiry, and it must still be saved.
        server.addPhone("ann@example.com", "+14155550101").remove("dateExpiry")
        assertEquals(AppMainActivity::class.java.name, nextScreen())
        val phones = runBlocking { db.userDao().getAllPhones(AppConstants.loggedInUser!!.id) }
        // Sorting makes the check independent of the order in storage.
        assertEquals(listOf("+14155550100", "+14155550101"), phones.map { it.phoneNumber }.sortedBy { it })
    }

    @Test
    fun refusedTokenClearsLocalDataAndOpensLogin() {
        val server = startServer()
        val user = storeActiveUser(server)
        // The stored token becomes "expired", so the server refuses it.
        runBlocking { db.userDao().saveOrUpdate(user.apply { authToken = "expired" }) }
        assertEquals(LoginActivity::class.java.name, nextScreen())
        waitFor { runBlocking { db.userDao().getAllUsers().isEmpty() } }
    }

    @Test
    fun refusedPhonesRequestOpensLogin() {
        startServer()
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // An in-memory user with a refused token is set, and the phones request is called
        // directly, so only that request is refused.
        AppConstants.updateLoggedInUserJson(JSONObject().put("email", "ann@example.com").put("id", "u1"), "expired")
        ViewModelProvider(activity).get(SplashViewModel::class.java).updateUserPhoneDetails()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
