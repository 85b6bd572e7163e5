package video.pose.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ComparisonDescriptor
import video.pose.app.album.ComparisonRef
import video.pose.app.album.OfflineAlbumClips
import video.pose.app.ui.library.LibraryClipboard
import video.pose.app.ui.media.MediaNav
import video.pose.core.media.Fmp4

/** The Media tab's review: takes and saved comparisons by day, as a grid or a list by Settings; its folders; the takes' posters; copied takes pasted into Public; links imported. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class MediaReviewTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; LibraryClipboard.clear(); run.stop() }

    @Test fun aSavedComparisonShowsByDayOpensInCompareIsRenamedAndDeletedAndTheListFollowsTheSetting() {
        twoTakes()
        val mount = run.graph.existingMount()!!
        val store = run.graph.savedComparisons()!!
        run.call { run.graph.periodicOpportunity(mount) }
        val runs = listOf(ComparisonRef.Run(mount.deviceId, "s1", "r1", "cam1"), ComparisonRef.Run(mount.deviceId, "s1", "r2", "cam1"))
        run.call { store.save(null, "Two runs", ComparisonDescriptor(runs, listOf(0, 0), 0, listOf("A", "B")), 0) }

        // The review, a grid by default: the Public cell is a tile beside others, the comparison under today.
        run.until { "Two runs" in run.text() && "Today" in run.text() && run.text().count { it.startsWith("Run · ") } >= 2 }
        assertTrue(publicCellShare() < 0.5f)

        // The comparison opens in Compare on its runs; back returns to the review.
        run.click("Two runs")
        run.turning { "Two runs" !in run.text() && "A" in run.text() && "B" in run.text() }
        run.click("Back")
        run.turning { "Two runs" in run.text() }

        // Held, it is renamed, then deleted.
        run.hold("Two runs")
        run.turning { "Rename" in run.text() }
        run.click("Rename")
        run.turning { "Rename comparison" in run.text() }
        run.type("Best two")
        run.click("Save")
        run.until { "Best two" in run.text() && "Rename comparison" !in run.text() }
        assertTrue(store.projects.value.single().title == "Best two")
        run.hold("Best two")
        run.turning { "Delete" in run.text() }
        run.click("Delete")
        run.turning { "Delete comparison?" in run.text() }
        run.click("Delete")
        // The screen and the store are waited for together: the store is written off the main thread.
        run.until { "Best two" !in run.text() && store.projects.value.none { !it.deleted } }

        // Settings' media layout set to List: the Public cell is a row across the screen.
        run.click("Devices")
        run.until { "Settings" in described() }
        run.click("Settings")
        // Settings draws frames without end: the looper is turned a task at a time there.
        run.turning { "Media layout" in run.text() }
        run.click("Media layout")
        run.turning { "List" in run.text() }
        run.click("List")
        run.turning { !run.graph.appSettings.reviewGrid.value && "Review layout" !in run.text() }
        run.click("Close settings")
        run.turning { "Media layout" !in run.text() }
        openMedia()
        run.until { run.text().count { it.startsWith("Run · ") } >= 2 && publicCellShare() > 0.9f }
    }

    @Test fun twoTakesRowsShowTheirReviewerAndLatestComment() {
        // The review as a list (Settings' Media layout, whose path the test above takes).
        run.graph.appSettings.setReviewGrid(false)
        val cam = twoTakes()
        val rider = run.graph.existingMount()!!.deviceId
        // cam1 publishes its phone's name and shares channel Court 1 with this phone, so its member has a name here.
        run.send("POST", "/media/v4/chat/phone", cam, """{"name":"Barn phone"}""".encodeToByteArray())
        run.inCamChannel(cam)
        run.until { run.graph.chat.value!!.openTalk().model.value.members.any { it.device == "cam1" && it.rosterName != null } }
        // cam1's account comments on each take; the marks' pull brings them to this phone.
        for ((id, text) in listOf("r1" to "Heels down", "r2" to "Hips up")) {
            run.send("POST", "/media/v4/recordings/marks", cam, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
                "runId":"$id","id":"m-$id","cameraId":"cam1","streamId":"st1","sourcePtsUs":0,"text":"$text"}]}""".encodeToByteArray())
        }
        val mount = run.graph.existingMount()!!
        run.call { run.graph.periodicOpportunity(mount) }
        openMedia()
        val name = run.graph.selectedPerson("cam1") ?: run.graph.rosterName("cam1")
        check(name != "cam1")
        run.until(30_000) { listOf("Heels down", "Hips up").all { "$it, reviewed by $name" in described() } }
    }

    @Test fun twoTakesAreMovedIntoAFolderThatOpensAndIsRenamed() {
        folderOfTwoTakes()
        // Opened, it holds the two takes; All returns to the review's root.
        run.click("Folder")
        run.until { "All" in run.text() && "Public" !in run.text() && takes().size == 2 }
        run.click("All")
        run.until { "Public" in run.text() }
        run.hold("Folder")
        run.turning { "Rename" in run.text() }
        run.click("Rename")
        run.turning { "Rename folder" in run.text() }
        run.type("Drills")
        run.click("Save")
        run.until { "Drills" in run.text() && "Folder" !in run.text() }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun postersTheCameraPublishedShowOnTwoTakesTilesAndAFoldersCover() {
        val cam = folderOfTwoTakes()
        // cam1's phone publishes a poster of each take on the server, a plain colour each; Media, left and opened again,
        // walks the run list that names them.
        val colours = listOf(Color.rgb(230, 20, 200), Color.rgb(20, 200, 230))
        colours.forEachIndexed { i, colour ->
            val poster = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            run.send("PUT", "/media/v4/recordings/poster?cameraId=cam1&sessionId=s1&runId=r${i + 1}", cam, poster, json = false)
        }
        run.clickLast("Record")
        run.until { "Public" !in run.text() }
        openMedia()
        // The two takes' tiles show their posters, and the folder's cover its newest take's.
        fun tiles(text: (String) -> Boolean) = { nodes: List<SemanticsNode> ->
            nodes.filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text(it.text) } }
                .map { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config } }
        }
        run.until(30_000) {
            drawn(colours, 0.4f, tiles { it.startsWith("Run · ") }).toSet() == colours.toSet() &&
                drawn(colours, 0.4f, tiles { it == "Folder" }).let { it.size == 1 && it[0] in colours }
        }
        // The copied take opened from the folder: its Compare chooser's rows show both posters.
        run.click("Folder")
        run.until { "0:00" in run.text() }
        checkNotNull(tiles { it == "0:00" }(run.nodes()).first().config[SemanticsActions.OnClick].action).invoke()
        run.until { "Compare" in run.text() && "Run" in run.text() }
        run.click("Compare")
        run.turning {
            run.layOut()
            drawn(colours, 0.1f) { nodes -> nodes.filter { it.config.getOrNull(SemanticsProperties.TestTag)?.matches(Regex("compare-option-\\d")) == true } }
                .toSet() == colours.toSet()
        }
    }

    /**
     * Which of [colours] fills at least [share] of each node [pick] finds, as its window draws it (null where none does):
     * a poster drawn there.
     */
    private fun drawn(colours: List<Int>, share: Float, pick: (List<SemanticsNode>) -> List<SemanticsNode>): List<Int?> =
        run.roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
            val nodes = pick(root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false))
            if (nodes.isEmpty()) return@flatMap emptyList()
            val shot = Bitmap.createBitmap(root.view.width, root.view.height, Bitmap.Config.ARGB_8888).also { root.view.draw(Canvas(it)) }
            nodes.map { node ->
                val box = node.boundsInRoot
                val pixels = (box.top.toInt().coerceAtLeast(0) until box.bottom.toInt().coerceAtMost(shot.height)).flatMap { y ->
                    (box.left.toInt().coerceAtLeast(0) until box.right.toInt().coerceAtMost(shot.width)).map { x -> shot.getPixel(x, y) }
                }
                colours.firstOrNull { c ->
                    pixels.isNotEmpty() && pixels.count { p -> listOf(16, 8, 0).all { abs((p shr it and 255) - (c shr it and 255)) < 32 } } >= pixels.size * share
                }
            }
        }

    @Test fun twoTakesCopiedFromTheReviewArePastedIntoPublic() {
        run.inCamChannel(twoTakes())
        val titles = run.graph.albumParts!!.clips.clips.value.map { it.title }
        run.until { "Select" in run.text() }
        selectBoth()
        run.click("Copy")
        // The Public cell's long press offers the copied takes' Paste, asked first.
        run.until { "Select" in run.text() }
        run.hold("Public")
        run.turning { "Paste (2)" in run.text() }
        run.click("Paste (2)")
        run.turning { "Copy to Public?" in run.text() }
        run.click("Copy")
        // Both are published (seen on the server) and listed in the public library.
        run.until(30_000) { run.server.shelf.demoEntries().size == 2 }
        run.click("Public")
        run.until { titles.all { it in run.text() } }
    }

    @Test fun theFoldersOfAChannelJoinedFromTheChatTabShowInTheReview() {
        // cam1's account makes channel Court 1 and files a folder, Drills, in its library.
        fun json(text: String) = Json.parseToJsonElement(text).jsonObject
        val cam = json(run.send("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))["token"]!!.jsonPrimitive.content
        val group = json(run.send("POST", "/media/v4/chat/groups", cam, """{"name":"Court 1","requestId":"g1"}""".encodeToByteArray()))["group"]!!.jsonPrimitive.content
        val code = json(run.send("POST", "/media/v4/chat/invite", cam, """{"group":"$group"}""".encodeToByteArray()))["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        run.send("POST", "/media/v4/library/$group/ops", cam,
            """{"v":"library-v1","ops":[{"opId":"o1","kind":"folder.create","id":"fld_00000000000000d1","name":"Drills"}]}""".encodeToByteArray())
        // Signed in, this phone joins it by its code from the Chat tab; the review then shows its folder.
        ShadowChoreographer.setPaused(true)
        run.signedIn()
        run.until { "Chat" in run.text() }
        run.click("Chat")
        run.until { "Join a Channel" in run.text() }
        run.click("Join a Channel")
        run.until { "Enter Invite Code" in run.text() }
        run.click("Enter Invite Code")
        run.until { "Join a channel" in run.text() }
        run.type(code)
        run.until { "Court 1" in run.text() && "Message" in run.text() }
        openMedia()
        run.until { "Drills" in run.text() }
    }

    @Test fun foldersAnotherMemberFilesInAChannelMadeHereShowWhileTheReviewStaysOpenAndAfterABackground() {
        // Channel Beam Crew, made here from the Chat tab; cam1's account joins it by its code.
        val (me, group) = run.ownChannel("Beam Crew")
        fun json(text: String) = Json.parseToJsonElement(text).jsonObject
        val cam = json(run.send("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))["token"]!!.jsonPrimitive.content
        val code = json(run.send("POST", "/media/v4/chat/invite", me, """{"group":"$group"}""".encodeToByteArray()))["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        run.send("POST", "/media/v4/chat/join", cam, """{"code":"$code"}""".encodeToByteArray())
        fun op(id: String, op: String) = run.send("POST", "/media/v4/library/$group/ops", cam,
            """{"v":"library-v1","ops":[{"opId":"$id",$op}]}""".encodeToByteArray())
        openMedia()
        run.turning { "Select" in run.text() }
        // cam1 files a folder while the review stays open: it shows.
        op("o1", """"kind":"folder.create","id":"fld_00000000000000d1","name":"Drills"""")
        run.turning { "Drills" in run.text() }
        // cam1 renames it while the app is in the background; back in front, the review shows its new name.
        run.background()
        run.until { !run.graph.activityVisible.value }
        op("o2", """"kind":"folder.rename","id":"fld_00000000000000d1","name":"Lines"""")
        run.launch()
        openMedia()
        run.turning { "Lines" in run.text() && "Drills" !in run.text() }
    }

    @Test fun aCallsRecordingShowsInTheReviewAndOpensInThePlayer() {
        recordedCall()
        run.until { "Call" in run.text() }
        // The player opens the recording from the call clip source; the server holds no media for the span (and
        // Robolectric decodes none), so it says so; back returns to the review.
        run.click("Call")
        run.turning { "Add mark" in run.text() && "Call" in run.text() && "This take isn’t on this phone yet." in run.text() }
        run.click("Back")
        run.turning { "Public" in run.text() && "Call" in run.text() }
    }

    @Test fun aCallsRecordingHeldIsSentToTheOpenChannelAsItsRunsCard() {
        val (cam, group, call) = recordedCall()
        run.until { "Call" in run.text() }
        run.hold("Call")
        run.turning { "Share to Talk" in run.text() }
        run.click("Share to Talk")
        // cam1's account, another member, reads the card of the call's run (as the server names it) in the channel.
        run.until(45_000) {
            run.send("POST", "/media/v4/chat/select", cam, """{"group":"$group"}""".encodeToByteArray())
            run.send("GET", "/media/v4/chat/feed?after=0&wait=0", cam).replace("\\\"", "\"").let { "\"run\"" in it && "\"sessionId\":\"$call\"" in it }
        }
    }

    @Test fun aLinkImportedFromUploadWithAChannelOpenListsItsJobRetriedAndRemoved() {
        // A link served on this machine that answers 404, each time once the test lets it go.
        val fetched = Semaphore(0)
        val missing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> fetched.acquire(); ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        try {
            val (me, group) = run.ownChannel()
            openMedia()
            // Select shows once the review has read the channel's folders.
            run.turning { "Select" in run.text() }
            run.click("Upload")
            run.turning { "Import from link" in run.text() }
            run.click("Import from link")
            // What isn't a link is refused: Import stays off.
            run.turning { "Import" in run.text() }
            run.type("not a link")
            run.turning { run.draft() == "not a link" && SemanticsProperties.Disabled in run.labelled("Import")!!.config }
            val link = "http://127.0.0.1:${missing.address.port}/missing.mp4"
            run.type(link)
            run.turning { run.draft() == link && SemanticsProperties.Disabled !in run.labelled("Import")!!.config }
            run.click("Import")
            for (attempt in 1..2) {
                // While Media stays open, its row follows the server: downloading, then failed once the link answers 404;
                // it is tried again, then removed.
                following { "Import from link" !in run.text() && run.text().any { it.startsWith("Downloading") } }
                fetched.release()
                following { "Import failed" in run.text() && "Try again" in run.text() && "Remove" in run.text() }
                if (attempt == 1) run.click("Try again")
            }
            run.click("Remove")
            run.turning { "Import failed" !in run.text() }
            assertTrue("lnk_" !in run.send("GET", "/media/v4/imports/links?channel=$group", me))
        } finally {
            fetched.release(2)
            missing.stop(0)
        }
    }

    @Test fun twoLinksImportedFromUploadShowInTheReviewUnderTheirTitlesAndOpenInThePlayer() {
        // Two videos served on this machine, each a take as a camera keeps it (its init, then its parts), named by its path;
        // each is sent once the test lets it go, as a download takes its time.
        val fetched = Semaphore(0)
        val videos = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                fetched.acquire()
                val body = take()
                ex.responseHeaders.add("Content-Type", "video/mp4")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        fun rows() = run.text().count { it.startsWith("Preparing") || it.startsWith("Downloading") || it.startsWith("Publishing") }
        fun tile(title: String) = run.text().firstOrNull { it.startsWith("$title · ") }
        try {
            run.ownChannel()
            openMedia()
            run.turning { "Select" in run.text() }
            for (title in listOf("Jump", "Spin")) {
                run.click("Upload")
                run.turning { "Import from link" in run.text() }
                run.click("Import from link")
                val link = "http://127.0.0.1:${videos.address.port}/$title"
                run.turning { "Import" in run.text() }
                run.type(link)
                run.turning { run.draft() == link }
                run.click("Import")
                // Its row shows while the link is fetched; once the server has filed it, while Media stays open, the row
                // goes and the review lists its take under its title.
                run.turning { "Import from link" !in run.text() && rows() == 1 }
                fetched.release()
                run.until(30_000) { rows() == 0 && tile(title) != null }
            }
            // Each opened, the player's copy page fetches it (the copy worker's slice, as the system runs it), then plays it.
            val mount = run.graph.existingMount()!!
            for (title in listOf("Jump", "Spin")) {
                run.click(tile(title)!!)
                run.turning { "Downloading" in run.text() && title in run.text() }
                val key = run.graph.albumParts!!.clips.clips.value.single { it.title == title }.key
                run.until { run.call { mount.db.albumDao().copy(mount.deviceId, key.sessionId, key.runId, mount.deviceId) } != null }
                run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
                run.until { "Downloading" !in run.text() && "Seek" in described() && "Back to Albums" !in described() }
                run.click("Back")
                run.turning { "Public" in run.text() }
            }
        } finally {
            fetched.release(2)
            videos.stop(0)
        }
    }

    /** A take as a camera uploads it, whole: its init, then its two parts (a decodable frame, as [AppRun.uploadTake] makes them). */
    private fun take(): ByteArray {
        val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0xc0.toByte(), 0x0a, 0xf4.toByte(), 0x21, 0x32), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
        val frame = byteArrayOf(0, 0, 0, 8, 0x65, 0x88.toByte(), 0x84.toByte(), 0, 0x33, 1, 1, 1)
        return init.bytes + Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, frame), Fmp4.Sample(33_333, false, frame)), 66_667, 0, 90_000) +
            Fmp4.part(2, 1, listOf(Fmp4.Sample(66_667, true, frame)), 100_000, 0, 90_000)
    }

    /** cam1's account calls channel Court 1, which this phone has open, and records a span of it; Media shown. Answers cam1's token, the channel and the call. */
    private fun recordedCall(): Triple<String, String, String> {
        val (_, cam) = run.riderRun()
        // cam1's account calls the channel and records a span of it.
        val group = run.inCamChannel(cam)
        val (id, _) = run.recordedCall(cam, group)
        openMedia()
        return Triple(cam, group, id)
    }

    /** Select, then a tap on each of the two takes, one at a time: the take not yet marked Selected. */
    private fun selectBoth() {
        // The review lists both takes (its clips may come after its bar).
        run.until { takes().size == 2 }
        run.click("Select")
        run.until { "0 selected" in run.text() }
        for (count in 1..2) {
            val tile = takes().map { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config } }
                .first { tile -> !marked(tile) }
            checkNotNull(tile.config[SemanticsActions.OnClick].action).invoke()
            run.until { "$count selected" in run.text() }
        }
    }

    private fun marked(node: SemanticsNode): Boolean =
        node.children.any { "Selected" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() || marked(it) }

    private fun takes() = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Run · ") } }

    /** Two takes of cam1 in the review, moved into a new folder of the channel open in talk; answers cam1's token. */
    private fun folderOfTwoTakes(): String {
        val cam = twoTakes()
        run.inCamChannel(cam)
        run.until { "Select" in run.text() }
        selectBoth()
        run.click("Move")
        run.turning { "New folder" in run.text() }
        run.click("New folder")
        run.until { "Folder" in run.text() && "2 items" in run.text() }
        return cam
    }

    /** A signed-in rider with cam1's run r1 kept on this phone and its run r2 on the same stream known to the server, both in the album; Media shown. Answers cam1's token. */
    private fun twoTakes(): String {
        val (me, cam) = run.riderRun(copied = true)
        val mount = run.graph.existingMount()!!
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r2","commandId":"c2"}"""
        run.send("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        // cam1 reports r2 on the stream whose parts it uploaded for r1.
        run.send("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"r2"},"version":1,"content":${Json.encodeToString("""{"runId":"r2","streamId":"st1"}""")}}""".encodeToByteArray())
        // The Media tab's album walks the server's runs, which the album's takes are read from.
        openMedia()
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        val end = System.currentTimeMillis() + 30_000
        while (!clips.clips.value.map { it.key.runId }.containsAll(listOf("r1", "r2"))) {
            check(System.currentTimeMillis() < end) { "the album holds ${clips.clips.value.map { it.key.runId }}" }
            run.call { clips.reload() }
        }
        return cam
    }

    /**
     * Waits for [done] while Media shows a link's job. The jobs are read when the server tells of a change, and a change told
     * while a read runs is not read (LinkImportStore.refresh drops it), so each 8 s without [done] the user leaves Media and
     * comes back, which reads them again.
     */
    private fun following(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        var read = System.currentTimeMillis()
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            if (System.currentTimeMillis() - read > 8_000) {
                run.clickLast("Record")
                run.until { "Public" !in run.text() }
                openMedia()
                read = System.currentTimeMillis()
            }
            run.turnDue()
        }
    }

    private fun openMedia() {
        run.until { "Media" in run.text() }
        val tab = run.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Media" } }
        checkNotNull(generateSequence(tab) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
        run.until { "Public" in run.text() }
    }

    /** The share of the screen's width that the Public cell takes. */
    private fun publicCellShare(): Float {
        val cell = run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Public" } }
            .let { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnLongClick in it.config } }
        return cell.boundsInRoot.width / generateSequence(cell) { it.parent }.last().boundsInRoot.width
    }

    private fun described() = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
}
