/*
 * Keeps one counter row that SQLite triggers raise after any insert, update or delete on a fixed
 * list of tables. Install creates the counter table, seeds row 0 and then adds one trigger per
 * table and event. The Room callback runs install on create and again on every open.
 */
package video.pose.app.interval

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * SQLite triggers bump a single generation counter whenever a watched table changes.
 */
object SettlementGeneration {
    /**
     * Seven tables times three events gives 21 triggers, the size of TRIGGERS.
     */
    val WATCHED = listOf(
        "interval_executions_v2",
        "interval_commands_v2",
        "preview_leases_v1",
        "camera_session_owners_v2",
        "rider_delivery_ledger_v2",
        "rider_plans_v2",
        "rider_plan_targets_v2",
    )

    private val EVENTS = listOf("INSERT", "UPDATE", "DELETE")

    /**
     * Install and TRIGGERS both take their names from here, so the two always agree; for example,
     * rider_plans_v2 with DELETE gives settlement_gen_rider_plans_v2_DELETE.
     */
    fun trigger(table: String, event: String) = "settlement_gen_${table}_$event"

    val TRIGGERS = WATCHED.flatMap { table ->
        EVENTS.map { event ->
            trigger(table, event)
        }
    }

    val CALLBACK = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) = install(db)

        override fun onOpen(db: SupportSQLiteDatabase) {
            // Installation is idempotent, so every open makes sure the table, row and triggers exist.
            install(db)
        }
    }

    fun install(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `settlement_generation_v1` (`id` INTEGER NOT NULL, `generation` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
        // OR IGNORE keeps the current count when install runs again on open. Every trigger updates
        // only id 0, so this row must exist first.
        db.execSQL("INSERT OR IGNORE INTO `settlement_generation_v1` VALUES (0, 0)")
        for (table in WATCHED) {
            for (event in EVENTS) {
                // SQLite triggers fire once per affected row, so a single statement that touches
                // five rows raises the generation by five.
                db.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS `${trigger(table, event)}` AFTER $event ON `$table` " +
                        "BEGIN UPDATE `settlement_generation_v1` SET `generation` = `generation` + 1 " +
                        "WHERE `id` = 0; END",
                )
            }
        }
    }
}
