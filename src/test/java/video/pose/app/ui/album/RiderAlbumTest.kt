package video.pose.app.ui.album

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.room.Room
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.AppRun
import video.pose.app.album.AlbumOpen
import video.pose.app.album.HttpAlbumRunList
import video.pose.app.album.RoomAlbumLocalPlans
import video.pose.app.album.RoomAlbumPairing
import video.pose.app.album.RoomRiderAlbumStore
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.core.album.AlbumIdentityPort
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.interval.TimeAnchor
import video.pose.stubs.server.PoseBackend
import video.pose.stubs.server.Run

/** The rider's album as RiderAlbum shows it over the server's run list: both runs show, and tapping one asks the model to open it (a camera whose pairing the server can't vouch for answers PAIRING_UNKNOWN). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RiderAlbumTest {
    init { AppRun.freshComposeFrames() }

    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(app, PoseV2Database::class.java, "album.db")
        .addMigrations(*PoseV2Database.MIGRATIONS).addCallback(SettlementGeneration.CALLBACK).build()

    @After fun stop() {
        scope.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        db.close()
        server.stop()
    }

    @Test fun theAlbumListsBothRunsAndATapOpensOne() {
        val me = "dev_00000000000000000000000000000001"
        val c = URL(server.url + "/devices").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"owner":"$me","publicKeySpki":"k"}""".encodeToByteArray()) }
        val token = Regex("\"token\":\"([^\"]+)\"").find(c.inputStream.readBytes().decodeToString())!!.groupValues[1]
        server.runs.all += Run(server, me, "s1", "r1", "recording").apply { cameras += "cam-a" }
        server.runs.all += Run(server, me, "s1", "r2", "recording").apply { cameras += "cam-b" }
        val store = RoomRiderAlbumStore(db)
        val pairing = RoomAlbumPairing(db)
        val repository = RiderAlbumRepository(
            identity = object : AlbumIdentityPort { override suspend fun installed() = me },
            list = HttpAlbumRunList(server.url + "/media/v4", { token }, allowLoopback = true),
            pairing = pairing,
            plans = RoomAlbumLocalPlans(db, now = { TimeAnchor("boot", 0, 0, 0) }),
            store = store,
        )
        val names = mapOf("cam-a" to "Court camera", "cam-b" to "Gate camera")
        val model = RiderAlbumModel(repository, store, { null }, savedName = names::get, parent = scope)
        val opened = mutableListOf<AlbumOpen>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { RiderAlbum(model, {}) { opened += it } }
        val decor = activity.window.decorView
        node(decor, "Gate camera")!!
        node(decor, "Court camera · ") { SemanticsActions.OnClick in it.config }!!.click()
        until { opened.isNotEmpty() }
        assertEquals(listOf<AlbumOpen>(AlbumOpen.Details(AlbumOpen.Reason.PAIRING_UNKNOWN)), opened)
    }

}
