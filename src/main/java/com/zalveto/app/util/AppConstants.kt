package com.zalveto.app.util

import com.zalveto.app.data.vo.LoggedInUser
import org.json.JSONObject

object AppConstants {
    /** The fax service's address: the system property "fax.baseUrl", else this machine. */
    val BASE_URL: String
        get() = System.getProperty("fax.baseUrl", "http://localhost:8080/")
    const val MONGO_DAT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    const val APP_DB_NAME = "fax-db"

    var loggedInUser: LoggedInUser? = null

    /** Builds the logged-in user from the api/user/details answer. */
    fun updateLoggedInUserJson(response: JSONObject, authToken: String) {
        val firstName = response.optString("firstName")
        val lastName = response.optString("lastName")
        loggedInUser = LoggedInUser(
            response.getString("email"), "$firstName $lastName".trim(), firstName, lastName,
            response.getString("id"), authToken, response.optString("memberType")
        )
    }

    fun logout() {
        loggedInUser = null
    }
}
