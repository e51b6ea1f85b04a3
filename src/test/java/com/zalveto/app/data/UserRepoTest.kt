/*
 * Checks how doRegistration turns server answers into Result values. A new email gives Success and
 * creates the account on the server. A second sign-up with the same email gives RuleViolation. An
 * empty password, which the server refuses with 400, gives Failed carrying the body whose result
 * is "failed".
 */
package com.zalveto.app.data

import com.zalveto.app.AppTestSupport
import com.zalveto.app.data.domain.User
import com.zalveto.app.data.vo.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserRepoTest : AppTestSupport() {

    @Test
    fun doRegistrationSignsUpAndMapsAnswers() {
        val server = startServer()
        val repo = UserRepo(db.userDao())
        // Synchronous request: run off the main thread.
        fun register(email: String, password: String) = runBlocking(Dispatchers.IO) {
            repo.doRegistration(User(email, "").apply { firstName = "Dan"; lastName = "Poe"; phone = "5550111" }, password)
        }

        assertTrue(register("dan@example.com", "secret123") is Result.Success)
        server.issueToken("dan@example.com") // throws if the account is missing
        // Same email as the first registration, with a different password.
        assertTrue(register("dan@example.com", "other1234") is Result.RuleViolation)
        val refused = register("eve@example.com", "") // the server answers 400
        assertTrue(refused is Result.Failed)
        assertEquals("failed", (refused as Result.Failed).data.getString("result"))
    }
}
