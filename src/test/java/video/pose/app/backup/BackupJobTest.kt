/*
 * Runs BackupEngine end to end between two simulated installs, each with its own in-memory
 * database, temporary file root and archive store. Content comes from a fixed snapshot port
 * holding one review clip and one signed talk message in a single namespace. One test drives
 * export and import through BackupSettingsModel and its ui flow. The others call the engine's
 * export, prepare, commit and import directly, so that cancellation, tampered archives, repeated
 * imports and paths outside the layout can each be checked.
 */
package video.pose.app.backup

import android.app.Application
import android.net.Uri
import androidx.room.Room
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.chat.ChatEnvelope
import video.pose.app.interval.PoseV2Database
import video.pose.core.crypto.Crypto

/**
 * Export from the Settings backup page and import the archive back on a clean install: the
 * album clip and the talk message come back in the imported namespace.
 * The snapshot port is the test's: the live one waits on album's Playable.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ns = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val clip = ReviewClipContent(ns, "clip-1", "s1/r1", "s1", "r1", title = "Warm-up")
    /**
     * "a1" repeated 16 times gives 32 characters after the "dev_" prefix; the same id is the
     * envelope's sender and the message's device.
     */
    private val device = "dev_" + "a1".repeat(16)
    private val envelope = ChatEnvelope.Envelope(id = "m_0123456789abcdef", group = "g1", from = device, epoch = "e1",
        seq = 1, sentAtMs = 1_700_000_000_000, kind = "text", text = "see the warm-up")
    /**
     * The signature comes from a P-256 key pair generated fresh here, so each test run signs with
     * a new key.
     */
    private val message = TalkMessageContent(ns, "talk-1", envelope.id, "g1", 1, "e1", device, 1, "text",
        envelope.sentAtMs, envelope = ChatEnvelope.encode(envelope),
        sig = ChatEnvelope.signEnvelope(Crypto.generateP256KeyPair(), envelope))

    /**
     * One install's private state. Two Install objects share only the application, which is how a
     * clean second install is modelled without touching the first one's data.
     */
    private class Install(app: Application) {
        val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).allowMainThreadQueries().build()
        val files = BackupFiles(Files.createTempDirectory("backup").toFile())
        val store = BackupArchiveStore(db.backupArchiveDao())
        fun engine(snapshot: BackupSnapshotPort) = BackupEngine(files, store, snapshot)
    }

    /**
     * Every capture returns the same content in namespace ns. Only mediaIncluded is taken from the
     * caller, so each export of this port carries the same clip and message.
     */
    private val snapshot = object : BackupSnapshotPort {
        override suspend fun capture(mediaIncluded: Boolean) = BackupSnapshot(1L, mediaIncluded, listOf(clip),
            emptyList(), emptyList(), listOf(message), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyMap(),
            emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), BackupSpeechRequestScope(), ns)
    }

    // Built as RootSettingsHost builds it.
    private fun model(scope: CoroutineScope, engine: BackupEngine) = BackupSettingsModel(
        scope, engine.state, engine::export, engine::prepare, engine::commit, engine::discard, engine::cancel)

    /**
     * The scope runs on Dispatchers.IO because the model launches its work in it while this test
     * blocks in runBlocking.
     */
    @Test fun exportThenImportOnACleanInstall() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val old = Install(app)
        val fresh = Install(app)
        try {
            val exporter = model(scope, old.engine(snapshot))
            exporter.setIncludeMedia(false)
            exporter.export()
            // Requiring a non-null message makes the wait skip any Idle state that carries no
            // status, so it ends on the export's own outcome.
            val exported = withTimeout(20_000) { exporter.ui.first { it is BackupSettingsUi.Idle && it.message != null } }
            assertEquals(BackupSettingsStatus.EXPORTED, (exported as BackupSettingsUi.Idle).message)
            // The model's shareRequest holds the exported archive file, which becomes the file uri
            // handed to the importer below.
            val archive = exporter.shareRequest.value!!

            val importer = model(scope, fresh.engine(snapshot))
            // The archive is read back through the content resolver from a file uri, as a picked
            // document would be.
            importer.importPicked(BackupUriSource(app.contentResolver, Uri.fromFile(archive)))
            // The first state that is not Running is cast to Preview, so a refusal at this point
            // fails the test on the cast.
            val preview = withTimeout(20_000) { importer.ui.first { it !is BackupSettingsUi.Running } }
            assertEquals(listOf(ns), (preview as BackupSettingsUi.Preview).preview.content.map { it.namespace })
            importer.commitImport()
            val done = withTimeout(20_000) { importer.ui.first { it is BackupSettingsUi.Idle } }
            assertEquals(BackupSettingsStatus.IMPORTED, (done as BackupSettingsUi.Idle).message)

            // The reader is built on the fresh install's files and store, so what it returns can
            // only have arrived through the import.
            val reader = BackupArchiveReader(fresh.files, fresh.store)
            assertEquals(listOf("Warm-up"), reader.clips(ns).map { it.title })
            assertEquals(listOf("g1"), reader.talk(ns).map { it.groupId })
        } finally {
            // The scope is cancelled in finally so coroutines the models launched stop even when
            // an assertion fails.
            scope.cancel()
            old.db.close()
            fresh.db.close()
        }
    }

    @Test fun anImportCommittedAfterACancelledExportIsImported() = runBlocking {
        val old = Install(app)
        val fresh = Install(app)
        try {
            // The archive comes from the other install, so the fresh install's cancel below cannot
            // reach it.
            val archive = (old.engine(snapshot).export(BackupExportRequest(mediaIncluded = false)) as BackupExportResult.Exported).file
            // The export on the fresh install is cancelled while its snapshot is taken.
            lateinit var engine: BackupEngine
            // engine is lateinit because its own snapshot port refers to it: the capture cancels
            // the engine's export from inside that export.
            engine = fresh.engine(object : BackupSnapshotPort {
                override suspend fun capture(mediaIncluded: Boolean) = snapshot.capture(mediaIncluded).also { engine.cancel() }
            })
            // The import is prepared before the export starts; its token is committed only after
            // the cancel.
            val prepared = engine.prepare(object : BackupImportSourcePort {
                override val suggestedName = archive.name
                override fun open() = archive.inputStream()
            }) as BackupPrepareResult.Ready
            // The export reports Cancelled, and the commit that follows still imports, so the
            // cancel did not reach the prepared import.
            assertEquals(BackupExportResult.Cancelled, engine.export(BackupExportRequest(mediaIncluded = false)))
            assertEquals(false, (engine.commit(prepared.token) as BackupImportResult.Imported).alreadyImported)
            // The stored archive's id is the backup's namespace.
            assertEquals(listOf(ns), fresh.store.archives().map { it.archiveId })
        } finally {
            old.db.close()
            fresh.db.close()
        }
    }

    @Test fun anArchiveChangedAfterExportIsRefusedBeforeStaging() = runBlocking {
        val install = Install(app)
        try {
            val engine = install.engine(snapshot)
            val archive = (engine.export(BackupExportRequest(mediaIncluded = false)) as BackupExportResult.Exported).file
            val changed = File(archive.parentFile, "changed.zip")
            // Copies every entry into a new zip but edits data/review.jsonl. "Warm-up" and
            // "Warm-on" are both 7 characters, so the size is unchanged and only the content hash
            // can catch the edit.
            ZipOutputStream(changed.outputStream()).use { out ->
                ZipInputStream(archive.inputStream()).use { zip ->
                    generateSequence { zip.nextEntry }.forEach { entry ->
                        val bytes = zip.readBytes()
                        out.putNextEntry(ZipEntry(entry.name))
                        out.write(if (entry.name == "data/review.jsonl") String(bytes).replace("Warm-up", "Warm-on").toByteArray() else bytes)
                    }
                }
            }
            val source = object : BackupImportSourcePort {
                override val suggestedName = changed.name
                override fun open() = changed.inputStream()
            }
            // prepare refuses the archive, and the store stays empty, so nothing was staged for
            // the changed archive.
            assertEquals(BackupPrepareResult.Refused("checksum_mismatch"), engine.prepare(source))
            assertEquals(emptyList<BackupArchiveRow>(), install.store.archives())
        } finally {
            install.db.close()
        }
    }

    @Test fun theSameArchiveImportedAgainChangesNothingAndAFileOutsideTheLayoutIsRefused() = runBlocking {
        val old = Install(app)
        val fresh = Install(app)
        try {
            val archive = (old.engine(snapshot).export(BackupExportRequest(mediaIncluded = false)) as BackupExportResult.Exported).file
            val source = { file: File -> object : BackupImportSourcePort {
                override val suggestedName = file.name
                override fun open() = file.inputStream()
            } }
            val engine = fresh.engine(snapshot)
            // import runs prepare and commit in one call; the first import of this namespace is
            // reported as new.
            assertEquals(false, (engine.import(source(archive)) as BackupImportResult.Imported).alreadyImported)
            // Preparing the same archive again already flags it in the preview, the commit says
            // the same, and the store still holds one archive.
            val again = engine.prepare(source(archive)) as BackupPrepareResult.Ready
            assertEquals(true, again.preview.alreadyImported)
            assertEquals(true, (engine.commit(again.token) as BackupImportResult.Imported).alreadyImported)
            assertEquals(listOf(ns), fresh.store.archives().map { it.archiveId })

            val stray = File(archive.parentFile, "stray.zip")
            ZipOutputStream(stray.outputStream()).use { out ->
                ZipInputStream(archive.inputStream()).use { zip ->
                    generateSequence { zip.nextEntry }.forEach { entry -> out.putNextEntry(ZipEntry(entry.name)); out.write(zip.readBytes()) }
                }
                // An entry whose name uses ".." to leave data/ is added after the valid entries,
                // so only this one entry can cause the refusal.
                out.putNextEntry(ZipEntry("data/../notes.txt"))
                out.write("hello".toByteArray())
            }
            assertEquals(BackupPrepareResult.Refused("path_refused"), engine.prepare(source(stray)))
        } finally {
            old.db.close()
            fresh.db.close()
        }
    }
}
