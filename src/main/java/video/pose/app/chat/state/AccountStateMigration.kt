/*
 * Room migration from schema 39 to 40 that adds seven tables and two indexes for per-account chat
 * state, a state-operation outbox, sync cursors, messages, actions and album copies. Every table
 * is keyed first by owner and accountId, either in its primary key or, for messages, in a unique
 * index. IF NOT EXISTS lets each statement succeed on a database that already has that table or
 * index.
 */
package video.pose.app.chat.state

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object AccountStateMigration {
    val MIGRATION_39_40 = object : Migration(39, 40) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Holds one row per message per group generation, so the five-column primary key
            // rejects a second row for the same message.
            db.execSQL("CREATE TABLE IF NOT EXISTS chat_account_state_v1 (owner TEXT NOT NULL, accountId TEXT NOT NULL, groupId TEXT NOT NULL, generation INTEGER NOT NULL, messageId TEXT NOT NULL, bits INTEGER NOT NULL, stateSeq INTEGER NOT NULL, PRIMARY KEY(owner,accountId,groupId,generation,messageId))")
            // Outbox columns match AccountStateOpRow field for field, and refusal is the only
            // nullable column.
            db.execSQL("CREATE TABLE IF NOT EXISTS chat_account_outbox_v1 (owner TEXT NOT NULL, accountId TEXT NOT NULL, opId TEXT NOT NULL, groupId TEXT NOT NULL, generation INTEGER NOT NULL, messageId TEXT NOT NULL, bits INTEGER NOT NULL, refusal TEXT, PRIMARY KEY(owner,accountId,opId))")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_account_outbox_v1_owner_accountId_groupId_generation ON chat_account_outbox_v1(owner,accountId,groupId,generation)")
            // The after positions are required, while either through position may be null.
            db.execSQL("CREATE TABLE IF NOT EXISTS chat_account_cursor_v1 (owner TEXT NOT NULL, accountId TEXT NOT NULL, groupId TEXT NOT NULL, generation INTEGER NOT NULL, stateAfter INTEGER NOT NULL, contentAfter INTEGER NOT NULL, stateThrough INTEGER, contentThrough INTEGER, PRIMARY KEY(owner,accountId,groupId,generation))")
            db.execSQL("CREATE TABLE IF NOT EXISTS chat_account_messages_v1 (seq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, owner TEXT NOT NULL, accountId TEXT NOT NULL, groupId TEXT NOT NULL, generation INTEGER NOT NULL, messageId TEXT NOT NULL, arrivalSeq INTEGER NOT NULL, selfAuthored INTEGER NOT NULL, published INTEGER NOT NULL)")
            // Makes each message unique per owner, account, group and generation, since the
            // autoincrement seq alone would allow duplicates.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_chat_account_messages_v1_owner_accountId_groupId_generation_messageId ON chat_account_messages_v1(owner,accountId,groupId,generation,messageId)")
            db.execSQL("CREATE TABLE IF NOT EXISTS chat_account_actions_v1 (owner TEXT NOT NULL, accountId TEXT NOT NULL, actionId TEXT NOT NULL, groupId TEXT NOT NULL, generation INTEGER NOT NULL, throughAssociation INTEGER NOT NULL, throughArrival INTEGER NOT NULL, afterAssociation INTEGER NOT NULL, bits INTEGER NOT NULL, PRIMARY KEY(owner,accountId,actionId))")
            db.execSQL("CREATE TABLE IF NOT EXISTS album_account_copies_v1 (owner TEXT NOT NULL, accountId TEXT NOT NULL, riderId TEXT NOT NULL, sessionId TEXT NOT NULL, runId TEXT NOT NULL, cameraId TEXT NOT NULL, authorityEpoch INTEGER NOT NULL, PRIMARY KEY(owner,accountId,riderId,sessionId,runId,cameraId))")
        }
    }
}
