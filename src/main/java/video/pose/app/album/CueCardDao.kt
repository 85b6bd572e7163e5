package video.pose.app.album

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CueCardDao {

    /**
     * Every card of one owner: pinned cards first, each group newest first
     * (pinned cards by pin time, the rest by creation time); ties are broken
     * by creation time.
     */
    @Query(
        "SELECT * FROM cue_cards WHERE ownerFingerprint = :owner " +
            "ORDER BY pinned DESC, CASE WHEN pinned THEN pinnedAtMs " +
            "ELSE createdAtMs END DESC, createdAtMs DESC"
    )
    /**
     * Room emits a fresh list whenever cue_cards changes.
     */
    fun observe(owner: String): Flow<List<CueCardRow>>

    /**
     * No ORDER BY, so row order is unspecified.
     */
    @Query("SELECT * FROM cue_cards WHERE ownerFingerprint = :owner")
    suspend fun cards(owner: String): List<CueCardRow>

    /**
     * Also filters by owner, so another owner's card with this id gives null.
     */
    @Query("SELECT * FROM cue_cards WHERE ownerFingerprint = :owner AND id = :id")
    suspend fun card(owner: String, id: String): CueCardRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: CueCardRow)

    /**
     * Deletes only within owner; an absent id changes nothing.
     */
    @Query("DELETE FROM cue_cards WHERE ownerFingerprint = :owner AND id = :id")
    suspend fun delete(owner: String, id: String)
}
