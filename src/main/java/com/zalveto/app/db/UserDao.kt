/*
 * Room access to the user, userPhone and userDetail tables. User rows are found through the
 * username column, and phone queries are scoped to one account through userName. The suspend
 * methods do one-off reads and writes. getAllUserLive instead returns LiveData that Room refreshes
 * whenever the user table changes.
 */
package com.zalveto.app.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalveto.app.data.domain.User
import com.zalveto.app.data.domain.UserDetail
import com.zalveto.app.data.domain.UserPhone

@Dao
interface UserDao {

    @Query("SELECT * FROM user")
    suspend fun getAllUsers(): List<User>

    @Query("SELECT * FROM user WHERE username in (:ids)")
    suspend fun loadAllByIds(ids: Array<String>): List<User>

    /**
     * The email argument is compared with the username column.
     */
    @Query("SELECT * FROM user WHERE username = :email")
    suspend fun findByEmail(email: String): User?

    @Query("SELECT * FROM user where isActiveUser=1 limit 1")
    suspend fun getActiveUser(): User?

    @Insert()
    suspend fun insertAll(vararg users: User)

    @Delete
    suspend fun delete(user: User)

    /**
     * REPLACE deletes the row with the clashing key and inserts the new one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrUpdate(vararg users: User)

    @Update
    suspend fun update(vararg users: User)

    @Insert()
    suspend fun insert(user: User)


    /**
     * An upsert like saveOrUpdate, but for phones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrUpdatePhone(vararg phones: UserPhone)


    @Update
    suspend fun updatePhone(vararg phones: UserPhone)


    @Insert()
    suspend fun insertPhone(vararg phones: UserPhone)


    /**
     * LIMIT 1 returns a single phone even if the same number is stored twice for one user.
     */
    @Query("SELECT * FROM userPhone where number=:phoneNumber AND userName = :userId LIMIT 1")
    suspend fun getPhone(phoneNumber: String, userId: String): UserPhone?

    @Query("SELECT * FROM userPhone where id =:id AND userName = :userId LIMIT 1")
    suspend fun getPhoneById(id: String, userId: String): UserPhone?

    @Delete
    suspend fun deletePhone(vararg phones: UserPhone)


    /**
     * This clears the phones of every account, not only one user's.
     */
    @Query("delete from userPhone")
    suspend fun deleteAllPhone()


    @Query("delete from user")
    suspend fun deleteUsersAll()

    @Query("delete from userDetail")
    suspend fun deleteUserDetails()


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrUpdateUserDetail(userDetail: UserDetail)

    @Query("SELECT * FROM userDetail where id=:id")
    suspend fun getUserDetail(id: String): UserDetail?

    @Query("SELECT * FROM userPhone where userName = :userId")
    suspend fun getAllPhones(userId: String): List<UserPhone>


    /**
     * This method is not suspend: Room runs the query off the main thread and emits again after
     * each change to the user table.
     */
    @Query("SELECT * FROM user")
    fun getAllUserLive(): LiveData<List<User>>
}
