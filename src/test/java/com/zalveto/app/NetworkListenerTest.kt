/*
 * Checks that once addNetworkListerer is installed, a registration request made through UserRepo
 * makes the application log "Network Listener called " under its TAG. The request runs on the IO
 * dispatcher, and waitFor pumps the main looper until that log line appears, failing when its
 * timeout passes.
 */
package com.zalveto.app

import com.zalveto.app.data.UserRepo
import com.zalveto.app.data.domain.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NetworkListenerTest : AppTestSupport() {

    @Test
    fun addNetworkListenerLogsTheQualityOfARequest() {
        startServer()
        val application = app as ZalveToApplication
        application.addNetworkListerer()
        runBlocking(Dispatchers.IO) {
            UserRepo(db.userDao()).doRegistration(User("dan@example.com", "").apply { phone = "5550111" }, "secret123")
        }
        waitFor { ShadowLog.getLogsForTag(application.TAG).any { it.msg == "Network Listener called " } }
    }
}
