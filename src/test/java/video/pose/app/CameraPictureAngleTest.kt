package video.pose.app

import android.content.Context
import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.ClipKey
import video.pose.app.album.TrimKey

/** A camera's picture angle kept per day (the earlier version's per-camera store), pinned into that camera's takes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CameraPictureAngleTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /**
     * The picture angle this phone kept for cam1 on the take's day (in the store's preferences, as the app finds them
     * before its album opens) is pinned into the kept frame of cam1's take of that day once the take is listed.
     */
    @Test fun aCamerasPictureAngleKeptForTheDayIsPinnedIntoItsTakes() {
        val today = LocalDate.now(ZoneOffset.UTC)
        val entry = """[{"localDay":"$today","fromRecordedAtMs":${today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()},"degrees":3.0,"zoneId":"UTC"}]"""
        run.app.getSharedPreferences("camera-picture-angles", Context.MODE_PRIVATE).edit().putString("deg:cam1", entry).commit()
        // The run cam1 took today, dated by the server, shows in the rider's album.
        run.riderRun()
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { "Waiting for Camera" in it } }
        // The album's takes are read again as the app comes back to the front.
        // (A return within a second of the last read is not read again: that read holds its flow for the second.)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        run.background()
        run.launch()
        val key = TrimKey(ClipKey("s1", "r1"), "cam1")
        run.until { run.graph.clipTrims().trims.value[key]?.frame?.angle == 3 }
    }
}
