package com.zalveto.app

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalveto.app.data.domain.User
import com.zalveto.app.db.AppDatabase
import com.zalveto.app.util.AppConstants
import faxserver.FaxServer
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: waits on the main looper, and resets the app's singletons after a test. */
abstract class AppTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val db: AppDatabase get() = AppDatabase.getInstance(app)
    private var server: FaxServer? = null

    /** Starts the backend stand-in on a free port and points BASE_URL at it. */
    fun startServer(): FaxServer = FaxServer.start(0).also {
        server = it
        // Set before app code runs; BASE_URL reads this property on every access.
        System.setProperty("fax.baseUrl", it.baseUrl())
    }

    /** An account on [server], stored locally as the active user with a token the server knows. */
    fun storeActiveUser(server: FaxServer, email: String = "ann@example.com"): User {
        server.createAccount("Ann", "Lee", email, "5550100", "secret1")
        val user = User(email, "local").apply {
            // The token comes from the server, so the app's authenticated calls are accepted.
            authToken = server.issueToken(email)
            isActiveUser = true
        }
        runBlocking { db.userDao().insert(user) }
        return user
    }

    /** Runs the main looper until [condition] holds, letting background work (Room, HTTP) finish. */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs the tasks posted to the main thread, such as LiveData posts and result
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in ${timeoutMs}ms")
            // A short sleep gives background threads time between checks.
            Thread.sleep(20)
        }
    }

    @After
    fun resetSingletons() {
        server?.stop()
        AppConstants.logout()
        // Closing and clearing the database singleton makes the next test open a fresh one in its
        // own Application.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        // Dropping the default EventBus discards the previous test's subscribers.
        EventBus::class.java.getDeclaredField("defaultInstance").apply {
            isAccessible = true
            set(null, null)
        }
        // The view models' factory keeps the first test's Application, and with it that test's
        // database folder.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply {
            isAccessible = true
            set(null, null)
        }
    }
}
