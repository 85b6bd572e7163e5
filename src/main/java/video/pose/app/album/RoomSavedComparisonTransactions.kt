/*
 * Wraps a saved-comparison commit in one outer Room transaction. The block receives a callback
 * that marks the transaction successful and ends it, and if that callback never runs, the finally
 * rolls the transaction back.
 */
package video.pose.app.album

import androidx.room.RoomDatabase

import video.pose.app.chat.state.AccountCommitFence

/**
 * Room-owning transaction boundary for saved comparisons. The commit callback
 * must be invoked while AccountCommitFence is held.
 */
class RoomSavedComparisonTransactions(
    private val db: RoomDatabase,
) : SavedComparisonTransactions {
    override val supportsCommit: Boolean
        get() = true

    override fun <T> commit(block: (() -> Unit) -> T): T {
        // Room must be acquired before the fence, so entering while already holding the fence
        // fails fast.
        check(!Thread.holdsLock(AccountCommitFence.monitor)) {
            "acquire Room before AccountCommitFence"
        }
        check(!db.inTransaction()) {
            "comparison commit must own its actual outer transaction"
        }
        db.beginTransaction()
        // Stays true until the callback commits. An exception, or a block that returns without
        // calling the callback, therefore ends the transaction unsuccessfully, and a commit is
        // never ended twice.
        var rolledBack = true
        try {
            return block {
                check(Thread.holdsLock(AccountCommitFence.monitor))
                db.setTransactionSuccessful()
                rolledBack = false
                db.endTransaction()
            }
        } finally {
            if (rolledBack) db.endTransaction()
        }
    }
}
