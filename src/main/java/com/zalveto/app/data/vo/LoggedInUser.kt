/*
 * Read-only user record whose seven fields are all required, non-null strings.
 */
package com.zalveto.app.data.vo

data class LoggedInUser (
        val email: String,
        val displayName: String,
        val firstName: String,
        val lastName: String,
        val id: String,
        val authToken: String,
        val memberType: String
)
