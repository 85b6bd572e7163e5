/*
 * Gives Room access to cached review copies and their files: writes abort on constraint conflicts,
 * single-row reads return null when nothing matches, and list reads page by key with the last id
 * seen as lower bound.
 */
package video.pose.app.album.review

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
internal abstract class ReviewCacheDao {
    /**
     * ABORT makes a duplicate owner and cache_id fail with an exception instead of replacing the
     * row; the result is the new SQLite row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun insertCopy(row: ReviewCacheCopyRow): Long

    /**
     * Matches by primary key and returns the number of rows changed, so zero means no stored copy
     * had that owner and cache_id.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    abstract fun updateCopy(row: ReviewCacheCopyRow): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun insertFile(row: ReviewCacheFileRow): Long

    @Query(
        "SELECT * FROM review_cache_files WHERE owner = :owner " +
            "AND cache_id = :id AND file_id = :fileId"
    )
    abstract fun file(owner: String, id: String, fileId: String): ReviewCacheFileRow?

    @Query(
        "SELECT * FROM review_cache_files WHERE owner = :owner " +
            "AND cache_id = :id AND file_id > :after ORDER BY file_id LIMIT :limit"
    )
    /**
     * Keyset paging: pass the last file_id of the previous page as after; a page shorter than
     * limit means no more rows.
     */
    abstract fun filesPage(
        owner: String,
        id: String,
        after: String,
        limit: Int,
    ): List<ReviewCacheFileRow>

    @Query(
        "SELECT * FROM review_cache_files WHERE owner = :owner AND " +
            "cache_id = :id AND finalized = 1"
    )
    /**
     * Returns only rows with finalized set, unpaged.
     */
    abstract fun finalFiles(owner: String, id: String): List<ReviewCacheFileRow>

    @Query(
        "SELECT * FROM review_cache_copies WHERE owner = :owner " +
            "AND cache_id = :id"
    )
    abstract fun copy(owner: String, id: String): ReviewCacheCopyRow?

    @Query(
        "SELECT * FROM review_cache_copies WHERE owner = :owner " +
            "AND accountId = :account " +
            "AND (state <> 7 OR wanted = 1) AND cache_id > :after " +
            "ORDER BY cache_id LIMIT :limit"
    )
    /**
     * Pages copies of one account that are either not in state 7 or still wanted, ordered by
     * cache_id like filesPage.
     */
    abstract fun workPage(
        owner: String,
        account: String,
        after: String,
        limit: Int,
    ): List<ReviewCacheCopyRow>
}
