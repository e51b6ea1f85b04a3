/*
 * Room entity for one address-book contact, keyed by a string id; every other column is nullable
 * and starts as null, so a Contact can be built from its id alone and filled in afterwards.
 */
package com.zalveto.app.data.domain

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Contact(@PrimaryKey var id: String) {
    @ColumnInfo(name = "contact_name") var contactName: String? = null
    @ColumnInfo(name = "email") var email: String? = null
    @ColumnInfo(name = "phoneNumber") var phoneNumber: String? = null
    @ColumnInfo(name = "friendly_phone_number") var friendlyPhoneNumber: String? = null
    /**
     * This property is stored in the column named userName, so queries on it must use that column
     * name.
     */
    @ColumnInfo(name = "userName") var userId: String? = null
}
