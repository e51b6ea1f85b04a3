/*
 * Room access to the draft table: list one user's drafts, fetch a draft by id, upsert drafts, and
 * delete drafts by entity.
 */
package com.zalveto.app.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalveto.app.data.domain.DraftFax

@Dao
interface FaxDao {
    /**
     * Only rows flagged singleDraft=1 are listed, while findDraftById applies neither that filter
     * nor a user check.
     */
    @Query("SELECT * FROM draft where singleDraft=1 and userName = :userId")
    suspend fun getAllDrafts(userId: String): List<DraftFax>

    @Query("SELECT * FROM draft where id = :id")
    suspend fun findDraftById(id: String): DraftFax?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrUpdateDraft(vararg draftFaxes: DraftFax)


    @Delete
    suspend fun deleteDraft(vararg draftFaxes: DraftFax)
}
