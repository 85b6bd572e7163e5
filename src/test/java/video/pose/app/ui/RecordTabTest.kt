package video.pose.app.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowStatFs
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.MainActivity
import video.pose.app.PoseApp
import video.pose.app.TestKeystore
import video.pose.app.album.nearby.NearbyAlbumServer
import video.pose.app.data.KeystoreCrypto
import video.pose.app.nearby.lan.LanService
import video.pose.app.refreshAccount
import video.pose.app.ui.home.PhoneColor
import video.pose.app.ui.theme.LightIdentity
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalEndReason
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalCommandResult
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.StreamEnd
import video.pose.core.interval.StreamSegment
import video.pose.core.interval.V2Json
import video.pose.core.interval.V2StateIds
import video.pose.core.interval.key
import video.pose.core.crypto.Crypto
import video.pose.core.media.AssetKind
import video.pose.core.media.AssetState
import video.pose.core.media.CameraMediaFacts
import video.pose.core.media.CameraRunSelector
import video.pose.core.media.Fmp4
import video.pose.core.media.IndexedStream
import video.pose.core.media.IndexedTrack
import video.pose.core.media.ReplayTiming
import video.pose.core.media.SealedAsset
import video.pose.core.media.TrackKind
import video.pose.core.projection.RiderViewPhase
import video.pose.core.util.Ids
import video.pose.core.util.toBase64

/**
 * The Record tab with a camera phone (cam1) paired on this phone and on the server. cam1 is stood in by the test: it
 * answers the commands in its queue on the server and publishes its run's state and video there, as the camera's app does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecordTabTest {
    private val run = AppRun()

    /** Where the test's stand-in of cam1's phone serves its album nearby. */
    private val nearby = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() {
        nearby.cancel(); run.stop(); TestKeystore.remove()
    }

    /** Whether the cameras upload their runs' video. */
    private var uploads = true

    /** The run each camera ended, as it published it, by camera id. */
    private val ended = mutableMapOf<String, IntervalExecution>()

    /** The tokens of the cameras paired beside cam1, by id. */
    private val more = mutableMapOf<String, String>()

    /** An enrolled phone with cam1 paired (its token answered), and each of [others] (id to name), started again on Home. */
    private fun pairedCamera(vararg others: Pair<String, String>): Pair<MainActivity, String> {
        run.enrolled()
        val cam = pair("cam1", "Garage phone")
        others.forEach { (id, name) -> more[id] = pair(id, name) }
        // Frames come as the looper's clock is idled, not at once: the sign-in gate and a recording animate without end.
        ShadowChoreographer.setPaused(true)
        val activity = run.launch()
        run.until { "Record" in run.text() || "Continue without an account" in run.text() }
        if ("Record" !in run.text()) run.click("Continue without an account")
        run.until { "Record" in run.text() }
        run.click("Record")
        return activity to cam
    }

    /** Camera [id] paired here and on the server; answers its token. */
    private fun pair(id: String, name: String): String {
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential!!
        val cam = Json.parseToJsonElement(run.send("POST", "/media/v4/devices", null, """{"owner":"$id","publicKeySpki":"spki-$id"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow(id, "spki", "ltk", "android", name, "ex-$id", 1L)) }
        run.send("PUT", "/media/v4/sync/pairings/$id", me, """{"proof":"p1"}""".encodeToByteArray())
        run.send("PUT", "/media/v4/sync/pairings/${mount.deviceId}", cam, """{"proof":"p1"}""".encodeToByteArray())
        return cam
    }

    /** Camera [id] (cam1 by default) accepts every command waiting in its queue; a begun run it records, sees frames of and uploads. */
    private fun camAccepts(cam: String, id: String = "cam1") {
        val stream = if (id == "cam1") "st1" else "st-$id"
        val page = Json.parseToJsonElement(run.send("GET", "/control/v4/pending?after=0&limit=16", cam)).jsonObject
        for (view in page["priority"]!!.jsonArray + page["commands"]!!.jsonArray) {
            val command = IntervalCommandWire.decode(view.jsonObject["proof"]!!.jsonObject["canonicalCommand"]!!.jsonPrimitive.content)
            val record = CommandRecord(command, IntervalCommandResult(CommandDisposition.ACCEPTED, cameraRevision = 1),
                admissionCameraRevision = 1L.takeIf { command is BeginInterval })
            publish(cam, "command_result", V2StateIds.command(command.key), V2Json.strict.encodeToString(CommandRecord.serializer(), record), id = id)
            if (command is EndInterval) {
                // It stops where it was told to, its video already up.
                val ended = IntervalExecution(command.plan.key, id, command.plan, 1, "camboot", 20_000L, 80_000L, null, 5L,
                    IntervalStatus.ENDED, IntervalEndReason.RIDER_END, firstValidFrameMs = 20_010L, revision = 2)
                this.ended[id] = ended
                publish(cam, "interval_execution", V2StateIds.run(command.plan.key), V2Json.strict.encodeToString(IntervalExecution.serializer(), ended), 2, id)
            }
            if (command !is BeginInterval) continue
            val plan = command.plan
            val execution = IntervalExecution(plan.key, id, plan, 1, "camboot", 20_000L, 80_000L, null, 5L,
                IntervalStatus.ACCEPTED, firstValidFrameMs = 20_010L, revision = 1)
            publish(cam, "interval_execution", V2StateIds.run(plan.key), V2Json.strict.encodeToString(IntervalExecution.serializer(), execution), id = id)
            publish(cam, "interval", plan.key.runId, """{"runId":"${plan.key.runId}","streamId":"$stream"}""", id = id)
            if (!uploads) continue
            val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0, 0x1e), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
            upload(cam, "$stream.1.init", init.bytes, init.codecString, null, id, stream)
            upload(cam, "$stream.1.1", Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, ByteArray(12) { 1 })), 33_333, 0, 90_000), init.codecString, 1, id, stream)
        }
    }

    private fun publish(cam: String, kind: String, objectId: String, content: String, version: Int = 1, id: String = "cam1") {
        run.send("PUT", "/control/v4/state/objects", cam, ("""{"key":{"writerDeviceId":"$id","kind":"$kind","objectId":${Json.encodeToString(objectId)}},""" +
            """"version":$version,"content":${Json.encodeToString(content)}}""").encodeToByteArray())
    }

    /** Camera [camera]'s verified original [id] on [stream] (an init when [seq] is null, else one part). */
    private fun upload(cam: String, id: String, bytes: ByteArray, codecs: String, seq: Long?, camera: String, stream: String) {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
        val timing = if (seq == null) """"kind":"INIT"""" else """"kind":"PART","partSequence":"$seq","decodeStartTicks":0,"durationTicks":3000,"independent":true"""
        run.send("PUT", "/media/v4/originals/$id", cam, ("""{"descriptor":{"assetId":"$id","streamId":"$stream","trackId":1,"trackKind":"VIDEO",""" +
            """"codecs":"$codecs","timescale":90000,"sizeBytes":"${bytes.size}","sha256Hex":"$sha",$timing},"expectedCrc64":"0"}""").encodeToByteArray())
        run.send("PUT", "/media/v4/pose/$camera/$stream/1/" + (seq?.toString()?.padStart(8, '0')?.plus(".m4s") ?: "init.mp4"), cam, bytes, json = false)
        run.send("POST", "/media/v4/originals/$id/verify", cam, ByteArray(0))
    }

    /** Taps the record button, labelled [label] (its REC is labelled as the Record tab is). */
    private fun tapRecord(label: String = "Record") {
        checkNotNull(recordButton(label)!!.config[SemanticsActions.OnClick].action).invoke()
    }

    /** The record button labelled [label], while it shows. */
    private fun recordButton(label: String = "Record") =
        run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .firstOrNull { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }

    /** Until [done], cam1 (and the cameras paired beside it) answer their queues and this phone pulls the replicated state. */
    private fun answering(cam: String, done: () -> Boolean) = run.until(30_000) {
        if (!done()) { camAccepts(cam); more.forEach { (id, token) -> camAccepts(token, id) }; run.graph.syncNow() }
        done()
    }

    /** Phone [label]'s token as drawn now: its fill (at the disc's edge) and which pixels of its middle half its glyph covers. */
    private fun token(activity: MainActivity, label: String): Pair<Int, List<Boolean>> {
        run.layOut()
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val at = run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith(label) && ": " in it } }.boundsInWindow
        val (x, y) = at.center.x.toInt() to at.center.y.toInt()
        val quarter = ((at.width - 12 * activity.resources.displayMetrics.density) / 4).toInt()
        val fill = shot.getPixel(x + quarter * 3 / 2, y)
        return fill to (-quarter until quarter).flatMap { dx -> (-quarter until quarter).map { dy -> shot.getPixel(x + dx, y + dy) != fill } }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun twoPhonesColouredInTheirIdentitySheetsShowSoOnTheRecordTabAndOnDevices() {
        val (activity, _) = pairedCamera()
        // The pairing's pass publishes cam1 as trusted here, which its Edit asks.
        run.until(30_000) {
            run.call { run.graph.pairingOwner!!.opportunity() }
            run.graph.pairing.value?.peers?.value?.get("cam1")?.locallyTrusted == true
        }
        val looks = listOf(Triple("This phone", "Teal", "Summit"), Triple("Garage phone", "Rose", "Coach"))
        // Whether the sheet's chip labelled [label] is the one chosen.
        fun chosen(label: String) = run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
            generateSequence(n) { it.parent }.any { it.config.getOrNull(SemanticsProperties.Selected) == true } }
        fun edit(phone: String) {
            run.until { phone in run.text() }
            run.hold(phone)
            run.until { "Edit" in run.text() }
            run.click("Edit")
            run.until { "Colour" in run.text() }
        }
        // Saved, the sheet closes; the next cell is held once its menu is gone too.
        fun save() {
            run.click("Save")
            run.until { "Colour" !in run.text() && "Edit" !in run.text() }
        }
        // Each phone's cell held, Edit opens its identity sheet, where a colour and an icon are chosen and saved.
        for ((phone, colour, icon) in looks) {
            edit(phone)
            run.click(colour)
            run.click(icon)
            run.until { chosen(colour) && chosen(icon) }
            save()
        }
        run.until { run.graph.albumPhoneIdentities.value.values.mapNotNull { it.color }.sorted() == listOf("rose", "teal") }
        // Opened again, each sheet starts from the phone's row on the tab, which now has its colour and icon.
        for ((phone, colour, icon) in looks) {
            edit(phone)
            run.until { chosen(colour) && chosen(icon) }
            save()
        }
        // On Devices each phone's row draws its token in its colour, with the glyph its Record tab cell draws.
        val glyphs = looks.associate { (phone) -> phone to token(activity, phone).second }
        run.click("Devices")
        run.until { "Join a channel" in run.text() }
        if ("Garage phone" !in run.text()) run.click("Offline (1)")
        run.until { "Garage phone" in run.text() }
        for ((phone, colour) in looks) {
            val (fill, glyph) = token(activity, phone)
            assertEquals(phone, LightIdentity[PhoneColor.valueOf(colour.uppercase()).ordinal].toArgb(), fill)
            assertTrue(phone, glyph.indices.count { glyph[it] != glyphs.getValue(phone)[it] } < glyph.size / 20)
        }
        assertTrue(glyphs.values.first().indices.count { glyphs.values.first()[it] != glyphs.values.last()[it] } > glyphs.values.first().size / 20)
    }

    @Test fun aCameraTappedAsTheRecordTabOpensStaysChosen() {
        val (_, cam) = pairedCamera()
        // The tab's auto-add is choosing cam1 as its tile shows: the tap waits for it, so it doesn't undo it.
        run.until { "Garage phone" in run.text() }
        run.click("Garage phone")
        answering(cam) { "Garage phone is ready." in run.text() }
        assertEquals(setOf("cam1"), run.graph.rider.value!!.view.value.selectedCameraIds)
    }

    @Test fun aPairedCamerasBatteryOnTheServerShowsOnItsCell() {
        val (_, cam) = pairedCamera()
        // cam1 sends its battery to the server, as the camera's app does; the rider, in front, polls it there every 30 s.
        run.send("PUT", "/control/v4/camera-telemetry/v1", cam, """{"version":1,"batteryPercent":57}""".encodeToByteArray())
        run.until(60_000) {
            run.nodes().any { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith("Garage phone") && "battery 57 %" in it } }
        }
    }

    @Test fun aPairedCamerasRunPlaysOnReplayAndBackLeavesIt() {
        val (activity, cam) = pairedCamera()
        // The tab's auto-add chooses cam1, which gets ready.
        answering(cam) { "Garage phone is ready." in run.text() }
        tapRecord()
        // cam1 records the run and sees its frames: the tab offers its replay, which opens REPLAY on it.
        answering(cam) { "Replay Garage phone" in run.text() }
        run.click("Replay Garage phone")
        run.until { "Close replay" in run.text() }
        run.until(30_000) { run.text().none { it == "Looking for the video" } }
        activity.onBackPressedDispatcher.onBackPressed()
        run.until { "Close replay" !in run.text() && "Replay Garage phone" in run.text() }
    }

    @Test fun aFinishedRunPlaysFromThePairedCameraNearbyWithTheServerDown() {
        TestKeystore.install()
        // cam1's video stays on cam1: nothing of it is on the server.
        uploads = false
        val (_, cam) = pairedCamera()
        answering(cam) { "Garage phone is ready." in run.text() }
        tapRecord()
        answering(cam) { "Stop recording" in run.text() }
        tapRecord("Stop recording")
        answering(cam) { run.graph.rider.value!!.view.value.terminal == IntervalStatus.ENDED && "Replay Garage phone" in run.text() }
        // cam1's phone, nearby: its album holds the run's stream st1 (an init and two parts) and serves it to this phone,
        // its paired rider, on its LAN listener, which it advertises over mDNS.
        val mount = run.graph.existingMount()!!
        val me = mount.deviceId
        // The pairing's key, wrapped by the keystore, which the nearby link's handshake needs. (Usable before the run,
        // the Record tab kept waiting for Garage phone's answer to the session's open.)
        val key = Crypto.randomBytes(32)
        mount.db.openHelper.writableDatabase.execSQL("UPDATE trusted_peers_v2 SET ltkWrapped = ? WHERE peerDeviceId = ?",
            arrayOf(KeystoreCrypto.wrap(key.toBase64()), "cam1"))
        val init = Fmp4.avcInit(byteArrayOf(0x67, 0x42, 0, 0x1e), byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
        // Part n (a key frame) starts 33 ms after part n-1, at the run's start (20 s on cam1's clock) for the first.
        val files = listOf(init.bytes) + (0..1).map { Fmp4.part(it + 1, 1, listOf(Fmp4.Sample(it * 33_333L, true, ByteArray(12) { 1 })), (it + 1) * 33_333L, 0, 90_000) }
        val assets = files.mapIndexed { i, bytes ->
            val at = (i - 1).takeIf { i > 0 }
            SealedAsset("st1.$i", "st1", 1, if (i == 0) AssetKind.INIT else AssetKind.PART, null, at?.let { it + 1L }, true, null,
                at?.let { it * 3_000L }, at?.let { 3_000L }, at?.let { 20_000_000L + it * 33_333L }, at?.let { 20_000_000L + it * 33_333L }, "st1/$i",
                bytes.size.toLong(), MessageDigest.getInstance("SHA-256").digest(bytes).toHexString(), AssetState.SEALED, 20_100L)
        }
        val parts = assets.drop(1)
        val album = object : CameraMediaFacts {
            override suspend fun lastPart(streamId: String, trackId: Int, before: Long) = parts.mapNotNull { it.partSequence }.lastOrNull { it <= before }
            override suspend fun stream(streamId: String) = IndexedStream(1, "camboot", false, ReplayTiming.ASSURED, parts.size,
                listOf(IndexedTrack(1, TrackKind.VIDEO, init.codecString, 90_000, assets[0])))
            override suspend fun parts(streamId: String, trackId: Int, fromSeq: Long, throughSeq: Long) = parts.filter { it.partSequence!! in fromSeq..throughSeq }
            override suspend fun partsReaching(streamId: String, trackId: Int, fromUs: Long, limit: Int) =
                parts.filter { it.firstSampleElapsedUs!! + 33_333L > fromUs }.take(limit)
        }
        val listed = AtomicBoolean()
        val camera = NearbyAlbumServer("cam1", { peer -> key.takeIf { peer == me } }, { "ex-$me" }, decision = { true },
            execution = { runKey ->
                listed.set(true)
                ended["cam1"]?.takeIf { it.key == runKey }?.copy(segments = listOf(StreamSegment("st1", 1, "camboot", 20_000L, 20_100L, StreamEnd(mapOf(1 to 2L)))))
            },
            selector = CameraRunSelector(album), read = { asset -> files[assets.indexOf(asset)] },
            recording = { false }, nowMs = SystemClock::elapsedRealtime)
        val lan = run.loopbackLan { stream -> nearby.launch { camera.serve(stream) } }
        val nsd = Shadow.extract<ShadowNsdManager>(run.app.getSystemService(NsdManager::class.java))
        val advert = NsdServiceInfo().apply { serviceName = LanService.ALBUM.instanceName(Ids.shortId("cam1")); serviceType = LanService.ALBUM.serviceType }
        val resolved = NsdServiceInfo().apply {
            serviceName = advert.serviceName; serviceType = advert.serviceType; port = lan.localPort; hostAddresses = listOf(InetAddress.getLoopbackAddress())
        }
        // The server goes down: the run's replay comes from cam1 over the LAN, which this phone finds by mDNS.
        run.server.down()
        run.click("Replay Garage phone")
        // The player is ready on the run's listing from cam1 nearby. (The host's player selects no video track, even
        // with a stand-in decoder, so it turns ready on the listing alone and reads none of the files.)
        run.until(30_000) {
            nsd.getDiscoveryListeners(advert.serviceType).orEmpty().forEach { it.onServiceFound(advert) }
            nsd.getResolveListeners(advert).orEmpty().forEach { it.onServiceResolved(resolved) }
            "Close replay" in run.text() && "Video loaded. Waiting for the first frame." in run.text()
        }
        assertTrue(listed.get())
    }

    @Test fun theLastRunsTwoCamerasAreOfferedAgainOnceLetGo() {
        val (_, cam) = pairedCamera("cam2" to "Shed phone")
        // The tab's auto-add chooses both, which get ready.
        answering(cam) { run.text().any { it.endsWith(" is ready.") && "Garage phone" in it && "Shed phone" in it } }
        answering(cam) { recordButton() != null }
        tapRecord()
        answering(cam) { "Stop recording" in run.text() }
        tapRecord("Stop recording")
        answering(cam) { "2 ended" in run.text() }
        // Both cameras let go (each tap seen before the next), the tab offers the last run's cameras, which choose both again.
        run.click("Garage phone")
        answering(cam) { run.graph.rider.value!!.view.value.selectedCameraIds == setOf("cam2") }
        run.click("Shed phone")
        answering(cam) { run.text().any { it.startsWith("Use last cameras: ") && "Garage phone" in it && "Shed phone" in it } }
        run.click(run.text().first { it.startsWith("Use last cameras: ") })
        answering(cam) { run.graph.rider.value!!.view.value.selectedCameraIds == setOf("cam1", "cam2") }
    }

    @Test fun aChannelTappedWhileAPairedCameraRecordsIsNotSelected() {
        val (_, cam) = pairedCamera()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        talk.actions!!.createChannel("Court 1")
        run.until { talk.model.value.groups.any { it.name == "Court 1" && it.selected } }
        talk.actions!!.createChannel("Court 2")
        run.until { talk.model.value.groups.any { it.name == "Court 2" && it.selected } }
        // The store's selection follows the model's: Court 2, the one kept through the run.
        val selected = talk.model.value.groups.first { it.name == "Court 2" }.id
        run.until { run.call { chat.selectedGroup() } == selected }
        // cam1 records the run, which stays unresolved until it ends: the channels sheet holds the switch back.
        answering(cam) { "Garage phone is ready." in run.text() }
        tapRecord()
        answering(cam) { "Stop recording" in run.text() && run.graph.rider.value!!.view.value.runUnresolved }
        val switcher = run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { "Switch channel" in it } }
        checkNotNull(switcher.config[SemanticsActions.OnClick].action).invoke()
        run.until { "Finish the recording to switch channels" in run.text() }
        run.click("Court 1")
        // The tap is taken up (the sheet would close on a switch) before the selection is read.
        run.until { true }
        assertEquals(selected, run.call { chat.selectedGroup() })
        check("Finish the recording to switch channels" in run.text())
    }

    @Test fun aRunEndedOnAPairedCameraIsStillSavingUntilItsClipIsOnTheServer() {
        val (_, cam) = pairedCamera()
        answering(cam) { "Garage phone is ready." in run.text() }
        tapRecord()
        answering(cam) { "Stop recording" in run.text() }
        tapRecord("Stop recording")
        // cam1 ends the run with its video on the server: the tab says it is saving until the rider album's run list,
        // walked again while the run waits for its video, shows cam1's clip; then it says how the run ended.
        answering(cam) { "Garage phone is still saving…" in run.text() }
        run.until(60_000) { "Garage phone stopped." in run.text() }
        assertEquals(RiderViewPhase.PLAYABLE, run.graph.rider.value!!.view.value.phase)
    }

    @Test fun thisDeviceTappedAfterMultiAngleAddedPairedPhonesRecordsHere() {
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // A full phone, as RecordSpaceTest's: this phone's capture, once started, offers Free up space.
        ShadowStatFs.registerStats("/", 262_144, 16_384, 16_384)
        val (_, cam) = pairedCamera("cam2" to "Shed phone")
        // The tab's auto-add chooses both, which get ready.
        answering(cam) { run.text().any { it.endsWith(" is ready.") && "Garage phone" in it && "Shed phone" in it } }
        answering(cam) { recordButton() != null }
        // This device releases both, chooses this phone alone and, once it can, begins the run here.
        run.click("This device")
        val me = run.graph.existingMount()!!.deviceId
        answering(cam) {
            run.graph.rider.value!!.view.value.selectedCameraIds == setOf(me) &&
                run.text().none { it.startsWith("Releasing ") } && "Free up space" in run.text()
        }
    }
}
