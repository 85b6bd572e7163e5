package video.pose.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.ClipKey
import video.pose.app.ui.media.MediaNav

/** The clip player's favourite star, shown on the take in the review, and the Media search's Favorites chip that finds the favourites. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerFavoriteTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; run.stop() }

    private fun described() = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** As [AppRun.turning], laying the screen out as a frame would. */
    private fun step(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            run.turnDue()
            run.layOut()
        }
    }

    /** Files run s1/r1 in channel [group], as the rider's plan for it names the channel (a header of its state object). */
    private fun fileRun(me: String, group: String) {
        val c = URL(run.server.url + "/control/v4/state/objects").openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.setRequestProperty("Authorization", "Bearer $me")
        c.setRequestProperty("X-Pose-Run-Channel", group)
        c.setRequestProperty("Content-Type", "application/json")
        c.doOutput = true
        val plan = """{"sessionId":"s1","runId":"r1"}"""
        c.outputStream.use {
            it.write(("""{"key":{"writerDeviceId":"${run.graph.existingMount()!!.deviceId}","kind":"rider_plan","objectId":${Json.encodeToString(plan)}},""" +
                """"version":1,"content":"{}"}""").encodeToByteArray())
        }
        check(c.responseCode == 200) { c.responseCode }
    }

    @Test fun aTakeMadeAFavouriteShowsItsStarInTheReviewsGridAndList() {
        run.riderRun(copied = true)
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        check("Favourite" !in described())
        run.click(run.text().first { it.endsWith(" · Recorded") })
        step { "Favourite" in described() }
        run.click("Favourite")
        run.until { run.graph.albumParts!!.reviews.reviews.value[ClipKey("s1", "r1")]?.favorite == true }
        run.click("Back")
        // The review's grid (the default layout): the take's tile shows the star.
        step { "Public" in run.text() && "Favourite" in described() }
        // Settings' media layout set to List: the take's row shows it.
        run.click("Devices")
        step { "Settings" in described() }
        run.click("Settings")
        step { "Media layout" in run.text() }
        run.click("Media layout")
        step { "List" in run.text() }
        run.click("List")
        step { !run.graph.appSettings.reviewGrid.value && "Review layout" !in run.text() }
        run.click("Close settings")
        step { "Media layout" !in run.text() }
        run.clickLast("Media")
        step { "Public" in run.text() && "Favourite" in described() }
    }

    @Test fun aTakeMadeAFavouriteIsFoundByTheFavoritesChipThenUnmarked() {
        val (me, cam) = run.riderRun(copied = true)
        fileRun(me, run.inCamChannel(cam))
        val key = ClipKey("s1", "r1")
        fun metadata() = run.send("GET", "/media/v4/recordings/metadata?after=0", me)
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        step { "Favourite" in described() }
        run.click("Favourite")
        run.until(30_000) { """"item":"favorite","value":true""" in metadata() }
        run.click("Back")

        // The phone is online (Robolectric's network has no internet capability), so the search asks the server.
        val connectivity = run.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        step { "Public" in run.text() }
        run.click("Public")
        step { "Search" in described() }
        run.click("Search")
        step { "Favorites" in run.text() }
        run.click("Favorites")
        // The search covers the channel open in Chat, the rider's, where the favourite is.
        // The favourite (the rider's run, untitled on the server), which opens in the player, where it is unmarked.
        step { run.text().any { it.startsWith("Member ") } }
        // Tapped again while the results are redrawn (a favourite written refreshes them) until the player shows.
        step {
            if ("Share & export" !in run.text()) run.text().firstOrNull { it.startsWith("Member ") }?.let(run::click)
            "Favourite" in described() && "Share & export" in run.text()
        }
        run.click("Favourite")
        run.until(30_000) { """"item":"favorite","value":false""" in metadata() && run.graph.albumParts!!.reviews.reviews.value[key]?.favorite != true }
    }
}
