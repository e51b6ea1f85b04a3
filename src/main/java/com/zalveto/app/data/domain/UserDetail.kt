/*
 * Room entity that maps an id to a nullable push token stored in the column "fcm_token".
 */
package com.zalveto.app.data.domain

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UserDetail(@PrimaryKey var id: String) {

    @ColumnInfo(name = "fcm_token") var pushToken: String? = null
}
