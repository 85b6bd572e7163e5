/*
 * Pushes a folder creation from one LibrarySync and pulls it into a second one with its own empty
 * database. Both talk to the same server under one device token, account "acct" and namespace
 * "demos". The first install enqueues a FolderCreate and syncs. The second syncs, and its view
 * must show the folder named Drills with no pending ops.
 */
package video.pose.app.album.library

import android.app.Application
import androidx.room.Room
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.stubs.server.PoseBackend

/** A library folder made on one install is pushed by [LibrarySync] and pulled into a fresh one (replacement server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibrarySyncTest {
    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Registers a single device when the test is built. Both installs send this token, so the
     * second reads what the first wrote.
     */
    private val token = (URL(server.url + "/media/v4/devices").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write("""{"owner":"phone","publicKeySpki":"spki"}""".encodeToByteArray()) }
        Json.parseToJsonElement(inputStream.use { it.readBytes().decodeToString() }).jsonObject["token"]!!.jsonPrimitive.content
    }

    /**
     * Each call builds a new in-memory database, so the second install starts with no folders and
     * no queue.
     */
    private fun install(): LibrarySync {
        val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).addMigrations(*PoseV2Database.MIGRATIONS)
            .addCallback(SettlementGeneration.CALLBACK).build()
        // Builds the sync with a fixed account lambda and the namespace set {"demos"}.
        return LibrarySync(db.libraryDao(), HttpLibrary("${server.url}/media/v4") { token }, { "acct" }, { setOf("demos") }, scope)
    }

    @After fun stop() {
        scope.cancel()
        server.stop()
    }

    @Test fun aFolderMadeOnOneInstallIsPulledIntoAnother() = runBlocking {
        val first = install()
        // The op id is a fresh random UUID. The folder id is the fixed FOLDER, which the view is
        // later searched by.
        first.enqueue("demos", listOf(LibraryOp.FolderCreate(UUID.randomUUID().toString(), FOLDER, null, "Drills")))
        first.sync()
        val second = install()
        second.sync()
        // Waits up to 10 s for the pulled folder to appear in the second install's view for
        // account "acct".
        val view = withTimeout(10_000) { second.view("demos", flowOf("acct")).first { FOLDER in it.folders } }
        assertEquals("Drills", view.folders.getValue(FOLDER).name)
        // The second install queued nothing itself, so its pending count is 0.
        assertEquals(0, view.pendingOps)
    }

    /**
     * One fixed folder id, shared by the create op and both lookups.
     */
    private companion object { const val FOLDER = "fld_0123456789abcdef" }
}
