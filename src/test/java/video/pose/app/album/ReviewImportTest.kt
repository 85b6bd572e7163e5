/*
 * Starts the whole app through AppRun with its stub server, enrolls, refreshes the account and
 * creates a channel in an open talk. It then imports a video while that channel is selected. The
 * test waits until the import job shows up in the mount's database, then keeps posting the job's
 * session and run to the server's creation-admission resolve endpoint until the server answers
 * 200.
 */
package video.pose.app.album

import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.refreshAccount
import video.pose.app.chat.createChannel
import video.pose.app.ui.album.importVideos

/** A video imported while a channel is open in talk is created for the channel's review at the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ReviewImportTest {
    private val run = AppRun()

    /**
     * Stops the app run after the test.
     */
    @After fun stop() = run.stop()

    @Test fun anImportWithAChannelOpenTakesTheServersReservationAndItsReceipt() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        // The import starts only after a group is selected, so it happens while the channel is
        // open.
        run.until { talk.model.value.groups.any { it.selected } }
        // The 64 zero bytes are the only content of the file that is imported.
        val video = File(run.app.cacheDir, "jump.mp4").apply { writeBytes(ByteArray(64)) }
        // With Dispatchers.Unconfined, the import starts on the test thread and runs until it
        // first suspends.
        importVideos(CoroutineScope(Dispatchers.Unconfined), run.app, run.graph.imports(), run.graph.importIntake, listOf(Uri.fromFile(video)), null)
        val mount = run.graph.existingMount()!!
        // Waits for the job to be queued. single() then requires exactly one job.
        run.until { run.call { mount.db.importDao().jobs(mount.deviceId) }.isNotEmpty() }
        val job = run.call { mount.db.importDao().jobs(mount.deviceId) }.single()
        // The job runs under the key the server reserved, whose creation receipt the server then resolves.
        val token = mount.namespace.records.value!!.credential
        // Any status other than 200 makes the block return false and the request is sent again.
        // responseCode does not throw for error statuses, unlike inputStream.
        run.until {
            val c = URL(run.server.url + "/media/v4/review/creation-admissions/resolve").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.setRequestProperty("Authorization", "Bearer $token")
            c.doOutput = true
            c.outputStream.use {
                // riderId is the mount's device id, and the session and run come from the queued
                // job.
                it.write("""{"v":1,"key":{"riderId":"${mount.deviceId}","sessionId":"${job.sessionId}","runId":"${job.runId}"}}""".encodeToByteArray())
            }
            c.responseCode == 200
        }
    }
}
