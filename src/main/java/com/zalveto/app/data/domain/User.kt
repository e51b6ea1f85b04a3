/*
 * Room entity for a locally stored user. The email is the primary key and is stored in the column
 * "username", while id is a separate field that is not a key. All profile fields and authToken are
 * nullable and start as null. isActiveUser starts as false.
 */
package com.zalveto.app.data.domain

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class User(@PrimaryKey @ColumnInfo(name = "username") var email : String, var id: String) {

    @ColumnInfo(name = "first_name") var firstName: String? = null
    @ColumnInfo(name = "last_name") var lastName: String? = null
    @ColumnInfo(name = "phone") var phone : String? = null
    @ColumnInfo(name = "country") var country : String? = null
    @ColumnInfo(name = "city") var city : String? = null
    @ColumnInfo(name = "date_of_birth") var dateOfBirth : Long? = null
    @ColumnInfo(name = "member_type") var memberType : String? = null
    @ColumnInfo(name = "auth_token") var authToken : String? = null
    @ColumnInfo(name = "isActiveUser") var isActiveUser : Boolean = false

}
