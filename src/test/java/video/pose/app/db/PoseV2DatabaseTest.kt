/*
 * Builds PoseV2Database on a named file the way the app does, with the full migration list and
 * both open callbacks, then round-trips rows through one DAO per area. One test first writes a
 * version-2 file directly with the platform SQLite API, so Room takes the migration path when it
 * opens it. Every test goes through open(), which also records the instance so the after-hook can
 * close it.
 */
package video.pose.app.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.album.AlbumWalkRow
import video.pose.app.album.ClipTrimRow
import video.pose.app.album.SavedComparisonRow
import video.pose.app.album.demos.DemoCopyRow
import video.pose.app.album.threads.VideoThreadCutoffRow
import video.pose.app.backup.BackupArchiveRow
import video.pose.app.backup.BackupEntryRow
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.media.MediaAssetRow
import video.pose.app.media.MediaAssetTimingRow
import video.pose.app.media.MediaStreamRow
import video.pose.app.speech.SpeechPrincipal
import video.pose.app.speech.SpeechRequestReservation

/** PoseV2Database opened the way OriginalsMount builds it: its migrations and its open callback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PoseV2DatabaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Null until open() runs. It lets close() and later lines in a test reach the same instance
     * without opening a second one.
     */
    private var db: PoseV2Database? = null

    /**
     * Unlike the in-memory tests, this builder does not allow main-thread queries. Room opens the
     * file, and runs any migrations and callbacks, on the first DAO access rather than in build().
     */
    private fun open(): PoseV2Database =
        Room.databaseBuilder(app, PoseV2Database::class.java, NAME).addMigrations(*PoseV2Database.MIGRATIONS)
            .addCallback(SettlementGeneration.CALLBACK).addCallback(video.pose.app.album.AccountStamps.CALLBACK).build().also { db = it }

    /**
     * The safe call covers a test that failed before open() ran.
     */
    @After fun close() { db?.close() }

    @Test fun pairingRowsRoundTrip() = runBlocking {
        val peer = TrustedPeerRow("peer-1", "spki", "ltk", "android", "Cam", "ex-1", 10L)
        // The peer row is read back by its device id alone.
        val dao = open().trustedPeerDao()
        dao.insert(peer)
        assertEquals(peer, dao.byId("peer-1"))
    }

    @Test fun albumRowsRoundTrip() = runBlocking {
        // open() sets db here, so the db!! calls below reach this same instance.
        val dao = open().albumDao()
        dao.putWalk(AlbumWalkRow("me", 3L, 2L))
        assertEquals(AlbumWalkRow("me", 3L, 2L), dao.walk("me"))
        val trim = ClipTrimRow("me", "s", "r", "cam", "none", "[]", null, null, null, "", null, "{}")
        db!!.clipTrimDao().putTrim(trim)
        assertEquals(trim, db!!.clipTrimDao().trim("me", "s", "r", "cam"))
    }

    /**
     * A stream row goes in before its asset. The asset's timing then goes in under the same
     * assetId.
     */
    @Test fun mediaIndexKeepsAssetsAndTheirTiming() = runBlocking {
        val dao = open().mediaIndexDao()
        dao.insertStream(MediaStreamRow("st", "cam", 1L, "WRITING", "video/avc", true, "boot", 5L, null, null, "{}"))
        // captureOrdinal is passed as 0, which Room's generated key treats as unset, so the insert
        // assigns it.
        val asset = MediaAssetRow(0L, "a1", "st", 1, "PART", 0L, 1L, true, 1L, 0L, 900L, 10L, 20L,
            "st/1/1.m4s", 100L, "ab", "STAGED", 30L)
        val ordinal = dao.insertAsset(asset)
        dao.insertAssetTiming(MediaAssetTimingRow("a1", "sample", 1, null, null))
        // The expected asset gets the ordinal the insert returned. The timing row and the stream
        // are read back by assetId and streamId.
        assertEquals(asset.copy(captureOrdinal = ordinal), dao.assetByAssetId("a1"))
        assertEquals("sample", dao.assetTiming("a1")?.provenance)
        assertEquals("WRITING", dao.stream("st")?.status)
    }

    /**
     * Reserving the same reader, sequence and source twice with the same principal yields the same
     * stored row. A different principal is refused.
     */
    @Test fun speechRequestIsReservedOncePerPrincipal() = runBlocking {
        val dao = open().speechRecognitionRequestDao()
        val principal = SpeechPrincipal("dev", "acct", 1L)
        val first = dao.reserve("reader", 1L, "src", "{}", principal, null, 5L) as SpeechRequestReservation.Ready
        // The later timestamp of 6 does not change the row: this second call gets back the row the
        // first reservation stored.
        val again = dao.reserve("reader", 1L, "src", "{}", principal, null, 6L) as SpeechRequestReservation.Ready
        assertEquals(first.row, again.row)
        assertEquals(first.row, dao.row("reader", 1L, "src"))
        // Only the device differs from the first principal, and that alone leads to Refused.
        val other = dao.reserve("reader", 1L, "src", "{}", SpeechPrincipal("dev2", "acct", 1L), null, 7L)
        assertTrue(other is SpeechRequestReservation.Refused)
    }

    /**
     * commitContainer takes archive rows and two entry lists for one archive in a single call.
     */
    @Test fun backupArchiveCommitsEntries() = runBlocking {
        val dao = open().backupArchiveDao()
        val entry = BackupEntryRow("arc", "e1", "clip", "c1", null, 5L, "ff", true, "local")
        dao.commitContainer(
            listOf(BackupArchiveRow("arc", "pose", 1, 1L, 2L, true, 1, 1, 5L, 0, 0L, "m", "c", null)),
            listOf(entry), listOf(entry.copy(availability = "remote")),
        )
        // Only the second list's version of entry e1 is stored, with availability "remote".
        assertEquals(listOf(entry.copy(availability = "remote")), dao.entries("arc"))
    }

    /**
     * casReserve with an expected value of null writes only when no row exists yet.
     */
    @Test fun demoCopyReservationIsCompareAndSet() = runBlocking {
        val dao = open().demoCopyDao()
        val row = DemoCopyRow("me", "d1", "downloading", "cam", "st", 1L, 10L, 0L, null, "{}", 1L, 1L)
        assertEquals(1, dao.casReserve("me", "d1", null, row))
        // The row already exists, so the second call changes nothing, and the stored row keeps
        // changedAtMs 1.
        assertEquals(0, dao.casReserve("me", "d1", null, row.copy(changedAtMs = 2L)))
        assertEquals(row, dao.copy("me", "d1"))
    }

    @Test fun savedComparisonRoundTrip() = runBlocking {
        val dao = open().savedComparisonDao()
        val row = SavedComparisonRow("me", "p1", "acct", 1L, 0L, 1L, "Title", "{}", 1L, 2L, dirty = true)
        // These calls run on Dispatchers.IO, so any blocking DAO method among them stays off the
        // test's main thread, which this builder does not allow queries on.
        withContext(Dispatchers.IO) {
            dao.put(row)
            assertEquals(row, dao.row("me", "p1"))
            // The tombstone updates one row, and accountRows still lists p1 afterwards.
            assertEquals(1, dao.tombstoneRow("me", "p1", 1L, 3L, 7L, "acct", 1L))
            assertEquals(listOf("p1"), dao.accountRows("me", "acct", 10).map { it.projectId })
        }
    }

    @Test fun videoThreadCutoffRoundTrip() = runBlocking {
        val dao = open().videoThreadDao()
        // The cutoff is keyed by namespace, channel and the third value, which the read passes
        // back.
        dao.putCutoff(VideoThreadCutoffRow("ns", "ch", 1L, 4L, 2L))
        assertEquals(VideoThreadCutoffRow("ns", "ch", 1L, 4L, 2L), dao.cutoff("ns", "ch", 1L))
    }

    /** A version-2 database walks every migration to 61, passes Room's schema check and keeps its rows. */
    @Test fun versionTwoDatabaseMigratesWithItsRows() = runBlocking {
        // The file sits at the path Room will open under NAME. The parent directory is created
        // first because the databases folder may not exist yet.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(NAME).apply { parentFile?.mkdirs() }, null).use { old ->
            VERSION_2.forEach(old::execSQL)
            // The sixth value, 'acct-1', is the exchangeId the 29→30 step looks at.
            old.execSQL("INSERT INTO trusted_peers_v2 VALUES ('peer-1','spki','ltk','android','Cam','acct-1',10,NULL,0)")
            old.execSQL("INSERT INTO media_streams_v2 VALUES ('st','cam',1,'ENDED','video/avc',1,'boot',5,9,NULL,'{}')")
            old.execSQL("INSERT INTO media_assets_v2 VALUES (7,'a1','st',1,'PART',0,1,1,1,0,900,10,20,'st/1/1.m4s',100,'ab','SEALED',30)")
            // The intent starts HELD_TARGET at revision 3. After migration it reads PENDING at
            // revision 4, so the release also raises the revision by one.
            old.execSQL("INSERT INTO original_upload_intents_v2 (assetId, state, revision, attempt) VALUES ('a1','HELD_TARGET',3,0)")
            // This sets the file's user version, which is what makes Room migrate from 2 instead
            // of creating a new schema.
            old.version = 2
        }
        // The first DAO call below opens the file, runs the chain of migrations, and fails if the
        // resulting schema does not match what Room expects.
        val migrated = open()
        // 29→30 marks acct- peers as managed; 14→15 releases held intents of non-target streams.
        assertEquals("managed", migrated.trustedPeerDao().byId("peer-1")?.provenance)
        assertEquals(7L, migrated.mediaIndexDao().assetByAssetId("a1")?.captureOrdinal)
        val intent = migrated.mediaIndexDao().originalUploadIntent("a1")
        assertEquals("PENDING" to 4L, intent?.state to intent?.revision)
    }

    private companion object {
        /**
         * The file name is shared by every test and by the hand-built version-2 file, so Room
         * opens the file that test wrote.
         */
        const val NAME = "pose-v2-test.db"

        /** The version-2 tables that no migration creates, as version 2 held them. */
        val VERSION_2 = listOf(
            "CREATE TABLE `trusted_peers_v2` (`peerDeviceId` TEXT NOT NULL, `peerPublicSpkiBase64` TEXT NOT NULL, `ltkWrapped` TEXT NOT NULL, `peerPlatform` TEXT NOT NULL, `displayName` TEXT NOT NULL, `exchangeId` TEXT NOT NULL, `pairedAt` INTEGER NOT NULL, `revokedAt` INTEGER, `proofPutPending` INTEGER NOT NULL, PRIMARY KEY(`peerDeviceId`))",
            "CREATE TABLE `pairing_acceptances_v2` (`exchangeId` TEXT NOT NULL, `peerDeviceId` TEXT NOT NULL, `peerPublicSpkiBase64` TEXT NOT NULL, `requestWire` TEXT NOT NULL, `responseWire` TEXT NOT NULL, `acceptedAt` INTEGER NOT NULL, PRIMARY KEY(`exchangeId`))",
            "CREATE TABLE `pairing_scanner_intents_v2` (`requestId` TEXT NOT NULL, `exchangeId` TEXT NOT NULL, `scannerDeviceId` TEXT NOT NULL, `hostDeviceId` TEXT NOT NULL, `hostPublicSpkiBase64` TEXT NOT NULL, `requestWire` TEXT NOT NULL, `qrWrapped` TEXT, `responseWire` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`requestId`))",
            "CREATE TABLE `pairing_revocations_v2` (`peerDeviceId` TEXT NOT NULL, `exchangeId` TEXT NOT NULL, `proofWrapped` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `putPending` INTEGER NOT NULL, `settledAt` INTEGER, PRIMARY KEY(`peerDeviceId`, `exchangeId`))",
            "CREATE TABLE `camera_states_v2` (`cameraId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`cameraId`))",
            "CREATE TABLE `camera_session_owners_v2` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `riderDeviceId` TEXT NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`))",
            "CREATE UNIQUE INDEX `index_camera_session_owners_v2_cameraId_sessionId_riderDeviceId` ON `camera_session_owners_v2` (`cameraId`, `sessionId`, `riderDeviceId`)",
            "CREATE TABLE `interval_executions_v2` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `status` TEXT NOT NULL, `boundaryPending` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`, `runId`))",
            "CREATE TABLE `interval_commands_v2` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runIdKey` TEXT NOT NULL, `commandId` TEXT NOT NULL, `objectRevision` INTEGER NOT NULL, `disposition` TEXT NOT NULL, `cameraRevision` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`, `runIdKey`, `commandId`))",
            "CREATE TABLE `rider_plans_v2` (`localOrder` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `riderDeviceId` TEXT NOT NULL, `planRevision` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL)",
            "CREATE TABLE `rider_plan_targets_v2` (`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, PRIMARY KEY(`sessionId`, `runId`, `cameraId`))",
            "CREATE TABLE `remote_state_objects_v2` (`writerDeviceId` TEXT NOT NULL, `kind` TEXT NOT NULL, `objectId` TEXT NOT NULL, `version` INTEGER NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`writerDeviceId`, `kind`, `objectId`))",
            "CREATE TABLE `rider_delivery_ledger_v2` (`ordinal` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `commandId` TEXT NOT NULL, `targetCameraId` TEXT NOT NULL, `canonicalCommand` TEXT NOT NULL, `signatureBase64` TEXT NOT NULL, `state` TEXT NOT NULL, `acceptedSequence` INTEGER, `rejectedStatus` INTEGER, `rejectedCode` TEXT)",
            "CREATE UNIQUE INDEX `index_rider_delivery_ledger_v2_sessionId_runId_commandId_targetCameraId` ON `rider_delivery_ledger_v2` (`sessionId`, `runId`, `commandId`, `targetCameraId`)",
            "CREATE INDEX `index_rider_delivery_ledger_v2_state` ON `rider_delivery_ledger_v2` (`state`)",
            "CREATE INDEX `index_rider_delivery_ledger_v2_targetCameraId_state` ON `rider_delivery_ledger_v2` (`targetCameraId`, `state`)",
            "CREATE INDEX `index_rider_delivery_ledger_v2_sessionId` ON `rider_delivery_ledger_v2` (`sessionId`)",
            "CREATE INDEX `index_rider_delivery_ledger_v2_sessionId_state` ON `rider_delivery_ledger_v2` (`sessionId`, `state`)",
            "CREATE INDEX `index_rider_delivery_ledger_v2_ordinal` ON `rider_delivery_ledger_v2` (`ordinal`)",
            "CREATE TABLE `trusted_time_mappings_v2` (`sourceDeviceId` TEXT NOT NULL, `sourceBootId` TEXT NOT NULL, `cameraBootId` TEXT NOT NULL, `cameraMinusSourceMs` INTEGER NOT NULL, `uncertaintyMs` INTEGER NOT NULL, `measuredAtCameraElapsedMs` INTEGER, PRIMARY KEY(`sourceDeviceId`, `sourceBootId`, `cameraBootId`))",
            "CREATE TABLE `media_streams_v2` (`streamId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `executionId` INTEGER NOT NULL, `status` TEXT NOT NULL, `codecMime` TEXT NOT NULL, `audioEnabled` INTEGER NOT NULL, `bootId` TEXT NOT NULL, `startedElapsedMs` INTEGER NOT NULL, `endedElapsedMs` INTEGER, `endReason` TEXT, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`streamId`))",
            "CREATE TABLE `media_tracks_v2` (`streamId` TEXT NOT NULL, `trackId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `codecs` TEXT NOT NULL, `timescale` INTEGER NOT NULL, `initAssetId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`streamId`, `trackId`))",
            "CREATE TABLE `media_assets_v2` (`captureOrdinal` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `assetId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `trackId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `segmentSequence` INTEGER, `partSequence` INTEGER, `independent` INTEGER NOT NULL, `dependencyStartPart` INTEGER, `decodeStartTicks` INTEGER, `durationTicks` INTEGER, `firstSampleElapsedUs` INTEGER, `lastSampleElapsedUs` INTEGER, `relativePath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256Hex` TEXT NOT NULL, `state` TEXT NOT NULL, `sealedElapsedMs` INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX `index_media_assets_v2_assetId` ON `media_assets_v2` (`assetId`)",
            "CREATE TABLE `original_upload_intents_v2` (`assetId` TEXT NOT NULL, `state` TEXT NOT NULL, `revision` INTEGER NOT NULL, `attempt` INTEGER NOT NULL, `expectedCrc64` TEXT, `lastError` TEXT, `receiptId` TEXT, `receiptOwner` TEXT, `receiptIdentityDigest` TEXT, `receiptObjectKey` TEXT, `receiptCrc64` TEXT, `receiptVerifiedBy` TEXT, `receiptVerifiedAtMs` INTEGER, PRIMARY KEY(`assetId`))",
            "CREATE TABLE `media_recovery_cursors_v2` (`cameraId` TEXT NOT NULL, `stagedAfterOrdinal` INTEGER NOT NULL, PRIMARY KEY(`cameraId`))",
            "CREATE TABLE `codec_capabilities_v2` (`buildFingerprint` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `mime` TEXT NOT NULL, `specKey` TEXT NOT NULL, `status` TEXT NOT NULL, `encoderName` TEXT, `reason` TEXT, `probedAtMs` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`buildFingerprint`, `appVersionCode`, `mime`, `specKey`))",
        )
    }
}
