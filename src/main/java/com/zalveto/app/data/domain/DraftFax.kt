/*
 * Room entity for the "draft" table, keyed by a string id, holding a draft's phone number, update
 * time, files text, owner and a singleDraft flag that defaults to 1.
 */
package com.zalveto.app.data.domain

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "draft")
data class DraftFax(
    @PrimaryKey var id: String
) {
    @ColumnInfo(name = "phone_number") var phoneNumber : String? = null
    @ColumnInfo(name = "date_updated") var dateUpdated : Long? = null
    @ColumnInfo(name = "files") var files : String? = null
    /**
     * The property is named userId, but it is stored in the column "userName".
     */
    @ColumnInfo(name = "userName") var userId : String? = null
    @ColumnInfo(name = "singleDraft") var singleDraft : Int = 1



}
