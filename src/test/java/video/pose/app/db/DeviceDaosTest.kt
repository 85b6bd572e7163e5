/*
 * Writes one row through each DAO of a fresh in-memory database and reads it back by its key,
 * expecting an equal row. For the two tables whose key is generated on insert, the key returned by
 * the insert is copied into the expected row, because the row as written does not carry it.
 */
package video.pose.app.db

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.control.CameraRosterGroupRow
import video.pose.app.interval.CameraAccessRow
import video.pose.app.interval.CameraStateRow
import video.pose.app.interval.PairingRevocationRow
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.PreviewLeaseRow
import video.pose.app.interval.RemoteStateObjectRow
import video.pose.app.interval.RiderDeliveryLedgerRow
import video.pose.app.interval.RiderPlanRow
import video.pose.app.interval.TrustedTimeMappingRow
import video.pose.app.target.TargetSettingRow

/** One row written and read back through each DAO of the devices, control and target journals. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceDaosTest {
    /**
     * Each test instance gets its own in-memory database, so the two tests share no rows.
     */
    private val db: PoseV2Database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PoseV2Database::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    /**
     * These journals are keyed by the fields the reader passes back: writer, kind and object, or
     * peer and exchange, or source, boot and camera boot.
     */
    @Test fun journalsKeepTheirRows() = runBlocking {
        val remote = RemoteStateObjectRow("w", "camera_state", "o", 2L, "{}")
        // The object is looked up by the same three fields that make up its key.
        db.stateObjectDao().upsertRemote(remote)
        assertEquals(remote, db.stateObjectDao().remote("w", "camera_state", "o"))
        val state = CameraStateRow("cam", 3L, true, "{}")
        db.cameraJournalDao().upsertState(state)
        assertEquals(state, db.cameraJournalDao().state("cam"))
        val revocation = PairingRevocationRow("peer", "ex", "proof", 1L, true)
        db.pairingRevocationDao().insert(revocation)
        // The revocation's key has two parts, so both the peer and the exchange are needed to find
        // it.
        assertEquals(revocation, db.pairingRevocationDao().byExchange("peer", "ex"))
        val mapping = TrustedTimeMappingRow("src", "boot", "camboot", 5L, 1L, null)
        db.trustedTimeMappingDao().upsert(mapping)
        assertEquals(mapping, db.trustedTimeMappingDao().find("src", "boot", "camboot"))
        val lease = PreviewLeaseRow("cam", "s", "p", "ACTIVE", "{}")
        db.previewLeaseDao().upsert(lease)
        assertEquals(lease, db.previewLeaseDao().lease("cam", "s", "p"))
    }

    @Test fun riderPlansDeliveriesAndSettingsKeepTheirRows() = runBlocking {
        val plan = RiderPlanRow(sessionId = "s", runId = "r", riderDeviceId = "rider", planRevision = 1L, pendingSync = true,
            payloadJson = "{}", channelId = "c")
        // insertPlan returns the generated localOrder. The plan is then found by session and run
        // alone.
        val order = db.riderPlanDao().insertPlan(plan)
        assertEquals(plan.copy(localOrder = order), db.riderPlanDao().plan("s", "r"))
        val delivery = RiderDeliveryLedgerRow(sessionId = "s", runId = "r", commandId = "c1", targetCameraId = "cam",
            canonicalCommand = "{}", signatureBase64 = "sig", state = "PENDING")
        // The returned ordinal is the ledger's generated key. The row is found by its four-part
        // identity: session, run, command and target camera.
        val ordinal = db.riderDeliveryDao().insert(delivery)
        assertEquals(delivery.copy(ordinal = ordinal), db.riderDeliveryDao().find("s", "r", "c1", "cam"))
        val access = CameraAccessRow("me", "allow", "[]", 2L, true, 0L)
        db.channelDao().upsertCameraAccess(access)
        // Camera access, roster group and target setting rows are each read back by the same
        // owner, plus the group for the roster.
        assertEquals(access, db.channelDao().cameraAccess("me"))
        val roster = CameraRosterGroupRow("me", "g", 1L, 2L, 3L, 4L, true)
        db.cameraAuthorityDao().putRosterGroup(roster)
        assertEquals(roster, db.cameraAuthorityDao().rosterGroup("me", "g"))
        val setting = TargetSettingRow("me", enabled = true, targetsJson = "[1]")
        db.targetDao().saveSetting(setting)
        assertEquals(setting, db.targetDao().setting("me"))
    }
}
