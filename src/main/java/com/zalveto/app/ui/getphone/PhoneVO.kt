/*
 * Bundles five strings in a data class, compared by value; all fields read-only.
 */
package com.zalveto.app.ui.getphone

data class PhoneVO(
    val strKey: String,
    val friendlyPhone: String,
    val realPhone: String,
    val region: String,
    val country: String
)
