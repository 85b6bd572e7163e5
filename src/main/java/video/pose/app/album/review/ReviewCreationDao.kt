/*
 * Room access to the review_creation table, whose rows are looked up by owner device, session and
 * run. A row is inserted, then moved from 'reserved' to 'uploading' or 'failed' only while its
 * stored assertion id still matches, so a reply for an older assertion changes nothing. The Int
 * results count updated rows, and 0 means nothing moved. Rows are also read by receipt id, or in
 * keyset pages ordered by session then run, each page starting after the last pair seen.
 */
package video.pose.app.album.review

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao abstract class ReviewCreationDao {
    /**
     * With ABORT, an insert that breaks a table constraint throws instead of replacing the
     * existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertFirst(row: ReviewCreationRow): Long
    @Query(
        """
        UPDATE review_creation SET status = 'uploading', retry_at_ms = NULL,
            last_error = NULL
        WHERE owner_device_id = :owner AND session_id = :session AND run_id = :run
          AND status = 'reserved' AND assertion_id = :assertion
          AND (receipt_id IS NULL OR receipt_id = :receipt)
        """,
    )
    /**
     * A row already holding a different receipt id stays reserved; retry time and last error are
     * cleared.
     */
    abstract suspend fun accepted(
        owner: String,
        session: String,
        run: String,
        assertion: String,
        receipt: String,
    ): Int
    @Query(
        """
        UPDATE review_creation SET status = 'failed', retry_at_ms = NULL,
            last_error = 'reservation_refused:' || :code
        WHERE owner_device_id = :owner AND session_id = :session AND run_id = :run
          AND status = 'reserved' AND assertion_id = :assertion
        """,
    )
    /**
     * Unlike accepted, the receipt id is not checked, and the stored error becomes
     * 'reservation_refused:' followed by the code.
     */
    abstract suspend fun refused(
        owner: String,
        session: String,
        run: String,
        assertion: String,
        code: String,
    ): Int
    @Query(
        """SELECT * FROM review_creation
           WHERE owner_device_id = :owner AND session_id = :session AND run_id = :run""",
    )
    abstract suspend fun row(owner: String, session: String, run: String): ReviewCreationRow?
    @Query("SELECT * FROM review_creation WHERE receipt_id = :receipt LIMIT 1")
    abstract suspend fun receipt(receipt: String): ReviewCreationRow?
    @Query("SELECT * FROM review_creation WHERE owner_device_id = :owner AND (:afterSessionId IS NULL OR session_id > :afterSessionId OR (session_id = :afterSessionId AND run_id > :afterRunId)) ORDER BY session_id, run_id LIMIT :limit")
    abstract suspend fun backupPage(
        owner: String, afterSessionId: String?, afterRunId: String, limit: Int,
    ): List<ReviewCreationRow>
}
