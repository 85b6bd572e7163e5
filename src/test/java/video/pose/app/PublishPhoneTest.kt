/*
 * Checks that publishing an enrolled phone's mount with a chosen name reports success and leaves
 * the test server's chat profile for that device holding the name and Build.MODEL.
 */
package video.pose.app

import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** An enrolled phone publishes its name and model to the account's chat, as the album parts' start does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PublishPhoneTest {
    private val run = AppRun()

    /**
     * Runs after each test to stop this test's AppRun.
     */
    @After fun stop() = run.stop()

    @Test fun anEnrolledPhonePublishesItsNameAndModel() {
        run.enrolled()
        val mount = run.graph.existingMount()!!
        assertTrue(run.call { run.graph.publishPhone(mount, "Ann's phone") })
        val profile = run.server.chat.profile(mount.deviceId)
        // Comparing the two values as pairs shows both name and model in a single failure message.
        assertEquals("Ann's phone" to Build.MODEL, profile.phone to profile.model)
    }
}
