/*
 * Room access to the contact table: suspend reads of all rows, by owner, by phone number or by id,
 * a replace-on-conflict upsert, and a full wipe.
 */
package com.zalveto.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalveto.app.data.domain.Contact

@Dao
interface ContactDao {
    @Query("SELECT * FROM contact")
    suspend fun getAllContacts(): List<Contact>

    /**
     * The userId argument is matched against the userName column.
     */
    @Query("SELECT * FROM contact where userName = :userId")
    suspend fun getAllContacts(userId: String): List<Contact>

    @Query("SELECT * FROM contact where phoneNumber = :phoneNumber")
    suspend fun getContactByPhoneNumber(phoneNumber: String): Contact?


    @Query("SELECT * FROM contact where id = :id")
    suspend fun getContactById(id: String): Contact?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrUpdateContact(vararg contacts: Contact)

    /**
     * This removes the contacts of every user, not only the current one.
     */
    @Query("delete FROM contact")
    suspend fun deleteAllContacts()

}
