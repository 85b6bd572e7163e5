/*
 * Checks that AccountStamps records, for each write, the account given to the most recent
 * AccountStamps.load, and how merge and adopts use those records. Both tests call load with
 * principal "me" and an account before writing, so the write that follows is made under that
 * account. The writes go straight through the DAOs, and the results are read from the
 * AccountStamps that the last load returns.
 */
package video.pose.app.album

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration

/** Records stamped with the account they were made under, in the database OriginalsMount opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountStampsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The builder adds AccountStamps.CALLBACK after the settlement callback, so the database
     * matches the one the class comment says the stamps live in.
     */
    private val db: PoseV2Database = Room.databaseBuilder(app, PoseV2Database::class.java, "stamps.db")
        .addMigrations(*PoseV2Database.MIGRATIONS).addCallback(SettlementGeneration.CALLBACK)
        .addCallback(AccountStamps.CALLBACK).build()

    @After fun close() = db.close()

    /**
     * Only the id varies, so putting the same id twice writes the same card again.
     */
    private fun card(id: String) = CueCardRow("me", id, "text", null, null, false, 0, 0)

    /**
     * A card made while signed out has no stamp. A card put again under a later account keeps the
     * account it was first made under. A merge moves that stamp to the account it names.
     */
    @Test fun aCardKeepsTheAccountItWasMadeUnderAndAMergeCarriesItOver() = runBlocking {
        AccountStamps.load(db, "me", null)
        db.cueCardDao().put(card("signed-out"))
        // From here on, writes are made under "anon". c1 is first put under "anon" and then again
        // under "acct".
        AccountStamps.load(db, "me", "anon")
        db.cueCardDao().put(card("c1"))
        AccountStamps.load(db, "me", "acct")
        db.cueCardDao().put(card("c1"))
        // The stamps are read from a fresh load, so they include every put made above.
        var stamps = AccountStamps.load(db, "me", "acct")
        assertNull(stamps.stamp(AccountStamps.CUE, "signed-out"))
        assertEquals("anon", stamps.stamp(AccountStamps.CUE, "c1"))
        // After merge("anon", "acct"), c1's stamp changes from "anon" to "acct".
        AccountStamps.merge(db, "anon", "acct")
        stamps = AccountStamps.load(db, "me", "acct")
        assertEquals("acct", stamps.stamp(AccountStamps.CUE, "c1"))
    }

    /**
     * The trim edit is marked while signed out and the title edit under a1. Then stamps are loaded
     * for a2.
     */
    @Test fun anAccountAdoptsOnlyEditsMadeUnderItOrSignedOutBeforeAnyAccount() = runBlocking {
        val trim = ClipKey("s", "r")
        AccountStamps.load(db, "me", null)
        db.clipMetadataDao().markDirty("me", trim, "trim")
        AccountStamps.load(db, "me", "a1")
        db.clipMetadataDao().markDirty("me", trim, "title")
        val stamps = AccountStamps.load(db, "me", "a2")
        // With null as the last argument, a2 adopts the signed-out trim edit. When "a1" is passed
        // in that place, the same trim edit is refused.
        assertTrue(stamps.adopts("a2", trim, "trim", null))
        assertFalse(stamps.adopts("a2", trim, "trim", "a1"))
        // The title edit was made under a1, so a2 refuses it, while a1 adopts it.
        assertFalse(stamps.adopts("a2", trim, "title", "a1"))
        assertTrue(stamps.adopts("a1", trim, "title", null))
    }
}
