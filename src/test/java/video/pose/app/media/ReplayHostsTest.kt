/*
 * Constructs HttpReplayManifest from a base URL, a token supplier and a media host, and expects
 * the constructor itself to throw IllegalArgumentException when either host is off the accepted
 * pair.
 */
package video.pose.app.media

import android.app.Application
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The replay manifest accepts the production origin and media host and nothing outside them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReplayHostsTest {
    @Test fun productionHostsPassOthersFail() {
        // No assertion: the case passes as long as the constructor doesn't throw.
        HttpReplayManifest("https://app.example/media/v4", { "token" }, "media.app.example")
        assertThrows(IllegalArgumentException::class.java) {
            // xapp.example ends with app.example but is another host, and it must be refused.
            HttpReplayManifest("https://xapp.example/media/v4", { "token" }, "media.app.example")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The origin is accepted here; only the media host differs.
            HttpReplayManifest("https://app.example/media/v4", { "token" }, "media.other.example")
        }
    }
}
