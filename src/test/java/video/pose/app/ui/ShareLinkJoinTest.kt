package video.pose.app.ui

import android.content.Intent
import android.net.Uri
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.chat.ChannelLinks
import video.pose.app.chat.ShareKind
import video.pose.app.chat.ShareOpenRequests
import video.pose.app.chat.ShareTarget

/** A share link tapped for a channel this phone hasn't joined joins that channel, then opens what was shared. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ShareLinkJoinTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aSharedFolderLinkJoinsItsChannelAndOpensTheFolderInMedia() {
        // Another phone's channel and its link, under which a folder is shared.
        fun json(text: String) = Json.parseToJsonElement(text).jsonObject
        val other = json(run.send("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))["token"]!!
            .jsonPrimitive.content
        val group = json(run.send("POST", "/media/v4/chat/groups", other, """{"name":"Court 1","requestId":"g1"}""".encodeToByteArray()))["group"]!!
            .jsonPrimitive.content
        val channel = json(run.send("GET", "/media/v4/chat/link?group=$group", other))["url"]!!.jsonPrimitive.content
        val folder = "fld_0123456789abcdef"
        run.signedOut(Intent(Intent.ACTION_VIEW, Uri.parse(ChannelLinks.shareLink(channel, ShareTarget(ShareKind.FOLDER, folder)))))
        run.until { "Continue without an account" in run.text() }
        run.click("Continue without an account")
        // Joined, the folder is offered to the Media tab for that channel.
        run.until { ShareOpenRequests.folder.value == folder }
        assertEquals(group, ShareOpenRequests.folderChannel)
        run.until { "Album" in run.text() }
        assertTrue(run.graph.chat.value!!.openTalk().model.value.groups.any { it.id == group })
    }
}
