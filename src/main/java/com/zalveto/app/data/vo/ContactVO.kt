/*
 * Contact keyed by id; equality, hashCode and copy use only id.
 */
package com.zalveto.app.data.vo

data class ContactVO(
    val id: String
) {
    var phoneNumber: String? = null
    var friendlyPhoneNumber: String? = null
    var contactName: String? = null
    var email: String? = null
}
