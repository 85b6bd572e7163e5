package video.pose.app

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** The cue cards, opened from the Media tab's review: a card added, pinned, done and deleted reaches the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CueCardsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aCueCardIsAddedPinnedDoneAndDeleted() {
        run.signedIn()
        val me = run.graph.existingMount()!!.namespace.records.value!!.credential!!
        // The metadata pass after the sign-in puts the account in force, so the cards are stamped as this account's.
        run.call { run.graph.albumParts!!.clips.metadata!!.sync() }
        val metadata = { run.send("GET", "/media/v4/recordings/metadata?after=0", me) }
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { "Cue cards" in run.text() }
        run.click("Cue cards")
        run.until { "New cue card" in run.text() }
        run.type("Warm up first")
        run.click("Add")
        run.until { "Warm up first" in run.text() }
        run.click("Pin")
        run.until(30_000) { """"text":"Warm up first","pinned":true""" in metadata() }
        run.click("Done")
        run.until(30_000) { Regex(""""text":"Warm up first","pinned":true,.*"doneAtMs":[1-9]\d*""").containsMatchIn(metadata()) }
        // Deleted once the pass that pushed it has settled here (a card whose push is still being confirmed is not deleted),
        // it leaves the screen and the account's item is emptied.
        run.call { run.graph.albumParts!!.clips.metadata!!.sync() }
        run.click("Delete")
        run.until(30_000) { "Warm up first" !in run.text() && """"runId":"cues","item":"cue:""" in metadata() && """"value":null""" in metadata() }
    }
}
