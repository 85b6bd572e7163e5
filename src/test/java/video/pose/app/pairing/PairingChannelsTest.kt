package video.pose.app.pairing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.chat.join

/** The pairing surface follows this phone's channels: a channel joined reaches its pass (the account's offers read again) at once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PairingChannelsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aChannelJoinedFromChatReachesThePairingSurfaceAtOnce() {
        // Bob's channel Court 1, with its invite code.
        fun post(token: String?, path: String, body: String) =
            Json.parseToJsonElement(run.send("POST", "/media/v4$path", token, body.encodeToByteArray())).jsonObject
        val bob = post(null, "/devices", """{"owner":"dev_bob","publicKeySpki":"k"}""")["token"]!!.jsonPrimitive.content
        val group = post(bob, "/chat/groups", """{"name":"Court 1","requestId":"r1"}""")["group"]!!.jsonPrimitive.content
        val code = post(bob, "/chat/invite", """{"group":"$group"}""")["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        // A signed-in phone without a channel: the surface's passes read the account's offers, then wait for a change.
        run.signedIn()
        val mount = run.graph.existingMount()!!
        val offers = mount.db.channelDao()
        run.until { run.call { offers.offersMeta(mount.deviceId) } != null }
        // The start's passes (its account read among them) are let settle.
        val settled = System.currentTimeMillis() + 3_000
        run.until { System.currentTimeMillis() > settled }
        val read = run.call { offers.offersMeta(mount.deviceId) }!!.fetchedAt
        Thread.sleep(5)
        // Joined from talk, the channel's fence reaches the surface, whose next pass reads the offers again.
        run.call { join(run.graph.chat.value!!.openTalk(), code) }
        run.until { run.call { offers.offersMeta(mount.deviceId) }!!.fetchedAt > read }
    }
}
