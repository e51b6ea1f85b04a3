/*
 * Room entity for a phone number linked to a user and keyed by its own id. The userId property is
 * stored in the "userName" column, expiry is a nullable Long, and status is a free-form string.
 */
package com.zalveto.app.data.domain

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UserPhone(@PrimaryKey var id: String) {
    @ColumnInfo(name = "userName") var userId: String? = null
    @ColumnInfo(name = "number") var phoneNumber : String? = null
    @ColumnInfo(name = "friendly_name") var friendlyName : String? = null
    @ColumnInfo(name = "expiry_date") var dateExpiry : Long? = null
    @ColumnInfo(name = "status") var status : String? = null


}
