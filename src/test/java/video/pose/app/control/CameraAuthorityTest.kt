/*
 * Wires CameraAuthority, backed by an in-memory Room database and test-scoped AppSettings, to a
 * RosterSink, and checks the permit lifecycle. The sink is fed a group answer listing the camera
 * and a rider. The authority then resolves the rider's control request into a Permit and denies
 * the same request signed with another key. Finally a memberships answer with no groups makes a
 * recheck of that permit report REVOKED. Each sink answer goes in with a fresh ticket taken from
 * sink.ticket().
 */
package video.pose.app.control

import android.app.Application
import androidx.room.Room
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.camera.AppSettings
import video.pose.app.chat.ChatGroupState
import video.pose.app.chat.ChatMember
import video.pose.app.chat.ChatMembership
import video.pose.app.interval.PoseV2Database
import video.pose.core.control.AuthoritySource
import video.pose.core.control.CameraAuthorityPolicy
import video.pose.core.control.CameraContext
import video.pose.core.control.CameraDenial
import video.pose.core.control.CameraOperation
import video.pose.core.control.CameraResolution
import video.pose.core.control.CameraTarget

/** A group roster answered through the chat sink grants a rider's control; leaving the group revokes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraAuthorityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).allowMainThreadQueries().build()

    @After fun close() = db.close()

    /**
     * Keys are plain Base64 of the name, so each name maps to its own spki and fingerprint.
     */
    private fun spki(name: String) = Base64.getEncoder().encodeToString(name.toByteArray())
    private fun fp(name: String) = CameraAuthorityPolicy.fingerprint(spki(name))

    @Test fun leavingTheGroupRevokesAGrantedPermit() = runBlocking {
        val settings = AppSettings(app, "camera-authority-test")
        // The setter returns true here, and the rest of the test depends on it.
        assertTrue(settings.setAllowOthersAsCamera(true))
        val authority = CameraAuthority(db, "cam", fp("cam"), settings)
        // recover runs on the new authority before anything is resolved.
        authority.recover()
        val sink = RosterSink(authority) {}
        // The camera member is marked cameraOk, while the rider holds the owner role.
        val cam = ChatMember("cam", "member", null, spki("cam"), cameraOk = true)
        val rider = ChatMember("rider", "owner", null, spki("rider"))
        sink.groupAnswer(
            ChatGroupState("g", 1, cam, listOf(cam, rider), listOf(ChatMembership("g", "member", null)), null, null, 1),
            sink.ticket(),
        )
        val context = CameraContext(
            "s1", "rider", "g", 1,
            listOf(CameraTarget("cam", AuthoritySource.Group("g", 1, fp("rider"), fp("cam")))),
        )
        // The rider's fingerprint matches the one in the target's Group source, so the request
        // resolves to a Permit.
        val permit = authority.resolve(context, "rider", CameraOperation.ACCEPT_CONTROL, fp("rider"))
        assertTrue(permit is CameraResolution.Permit)
        // A stranger's key is refused under the same context.
        assertEquals(
            CameraResolution.Denied(CameraDenial.KEY_MISMATCH),
            authority.resolve(context, "rider", CameraOperation.ACCEPT_CONTROL, fp("other")),
        )

        // An empty membership set leaves this phone in no group at all.
        sink.membershipsAnswer(emptySet(), sink.ticket())

        // recheck takes the permit granted earlier and, now that the group is gone, answers Denied
        // with REVOKED.
        assertEquals(CameraResolution.Denied(CameraDenial.REVOKED), authority.recheck(permit as CameraResolution.Permit))
        authority.close()
    }
}
