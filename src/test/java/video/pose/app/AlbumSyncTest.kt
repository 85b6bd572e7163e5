package video.pose.app

import java.security.MessageDigest
import java.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.ClipKey
import video.pose.app.album.CuePosition
import video.pose.app.album.PhoneIdentity
import video.pose.app.album.RunKey
import video.pose.app.album.RunTrim
import video.pose.app.album.annotation.AnnotationAttachmentDomain
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.album.annotation.AnnotationSeed
import video.pose.app.album.annotation.MarkAudioDraft
import video.pose.app.chat.TalkOpus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The album's metadata and marks as AppGraph syncs them with the server for a signed-in rider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class AlbumSyncTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun call(method: String, path: String, token: String, body: String? = null) = run.send(method, path, token, body?.encodeToByteArray())

    /** Signs in and starts run s1/r1 on cam1, as the rider's command names it to the server; returns the phone's token. */
    private fun signedInRider(): String = run.riderRun().first

    @Test fun aMarkTypedInThePlayerReachesTheServer() {
        val (me, _) = run.riderRun(copied = true)
        // The player on the take, opened from its card in the Media tab's album.
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { run.labelled("Add a description")?.config?.contains(SemanticsActions.SetText) == true }
        run.labelled("Add a description")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Heels down"))
        run.until { run.labelled("Add mark")?.let { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config } == true }
        run.labelled("Add mark")!!.config[SemanticsActions.OnClick].action!!()
        run.until(30_000) { "Heels down" in call("GET", "/media/v4/recordings/marks?after=0", me) }
    }

    @Test fun aTrimMadeOnATakeReachesTheServer() {
        val me = signedInRider()
        run.call { run.graph.albumParts!!.trims.apply(ClipKey("s1", "r1"), RunTrim(1_000, 5_000)) }
        run.until(30_000) { """"item":"trim","value":{"fromMs":1000,"toMs":5000}""" in call("GET", "/media/v4/recordings/metadata?after=0", me) }
    }

    @Test fun aPhoneNameSetInTheAppReachesTheServerAsTheAccounts() {
        val me = signedInRider()
        run.graph.albumParts!!.aliases.setPhone("cam1", PhoneIdentity("Garage phone", "blue"))
        // Kept as the account's own item account/phones, which no run holds.
        run.until(30_000) {
            """"sessionId":"account","runId":"phones","item":"phone:cam1","value":{"name":"Garage phone","color":"blue","icon":null}""" in
                call("GET", "/media/v4/recordings/metadata?after=0", me)
        }
    }

    @Test fun aCueCardPinnedOverATakeReachesTheServerAsTheAccounts() {
        val me = signedInRider()
        val parts = run.graph.albumParts!!
        val cues = parts.cues
        // The metadata pass after the sign-in puts the account in force, so the card is stamped as this account's.
        run.call { parts.clips.metadata!!.sync() }
        val id = run.call { cues.add("Tuck the knee", ClipKey("s1", "r1"), CuePosition("cam1", "st1", 2_000_000L)) }
        // The pin is an edit, which the store refuses for a card kept under another account.
        run.call { cues.setPinned(id, true) }
        run.until(30_000) {
            """"runId":"cues","item":"cue:$id","value":{"text":"Tuck the knee","pinned":true""" in
                call("GET", "/media/v4/recordings/metadata?after=0", me)
        }
    }

    @Test fun aMarkWithAVoiceNoteReachesTheServerWithItsAudio() {
        val me = signedInRider()
        val mount = run.graph.existingMount()!!
        val owner = mount.deviceId
        val principal = run.graph.sharedVideoPrincipal()!!
        // The note is recorded into a draft of the annotation store under annotation-audio, as a voice hold prepares it.
        val drafts = AnnotationAttachmentDomain(mount.db, mount.db.annotationAttachmentDao(), owner,
            java.io.File(run.app.filesDir, "annotation-audio"), { principal })
        val seed = AnnotationSeed(RunKey(owner, ClipKey("s1", "r1")), "cam1", "st1", 1_000L, "Listen", null)
        val handle = run.call { drafts.prepare(seed, principal) }
        val bytes = TalkOpus.opusHead(312) + byteArrayOf(0, 3, 8, 1, 2) + byteArrayOf(0, 3, 8, 3, 4)
        val file = java.io.File(handle.root, "take1.ann").apply { writeBytes(bytes) }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
        val id = run.call {
            run.graph.albumParts!!.marks.add(ClipKey("s1", "r1"), owner, "cam1", "st1", 1_000L, "Listen", null,
                MarkAudioDraft(AnnotationAudioCapture(file, bytes.size.toLong(), sha, 1, 40L, 312)))
        }
        val audio = "/media/v4/recordings/marks/audio?riderId=$owner&sessionId=s1&runId=r1&markId=$id"
        run.until(30_000) { runCatching { call("GET", audio, me) }.getOrNull()?.contains(Base64.getEncoder().encodeToString(bytes)) == true }
    }

    @Test fun signedInAsAnotherAccountItsMarksArriveFromTheStart() {
        // Bob's phone, signed in as bob@example.com, began run sB/rB on cam2 and marked it.
        val bob = Json.parseToJsonElement(run.send("POST", "/media/v4/devices", null, """{"owner":"dev_bob","publicKeySpki":"k"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        val principal = Json.parseToJsonElement(call("GET", "/media/v4/account/principal", bob)).jsonObject["principal"]!!
        call("POST", "/media/v4/account/email/code", bob, """{"identifier":"bob@example.com","purpose":"sign-in"}""")
        call("POST", "/media/v4/account/email/verify", bob,
            """{"identifier":"bob@example.com","code":"${run.server.lastCode("bob@example.com")}","expectedPrincipal":$principal}""")
        val command = """{"issuerDeviceId":"dev_bob","cameraId":"cam2","commandType":"BEGIN_INTERVAL","sessionId":"sB","runId":"rB","commandId":"c-b"}"""
        call("PUT", "/control/v4/commands", bob, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""")
        val marked = call("POST", "/media/v4/recordings/marks", bob, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"dev_bob",""" +
            """"sessionId":"sB","runId":"rB","id":"m-bob","cameraId":"cam2","streamId":"st2","sourcePtsUs":1000,"text":"Bob's mark"}]}""")
        val bobSeq = Json.parseToJsonElement(marked).jsonObject["results"]!!.jsonArray.single().jsonObject["seq"]!!.jsonPrimitive.content.toLong()
        // This phone, signed in as Ann, marks its own run: its marks are read past Bob's, which Ann doesn't see.
        signedInRider()
        val owner = run.graph.existingMount()!!.deviceId
        val marks = run.graph.albumParts!!.marks
        run.call { marks.add(ClipKey("s1", "r1"), owner, "cam1", "st1", 1_000L, "Ann's mark", null) }
        run.until(30_000) { (run.call { run.graph.existingMount()!!.db.runMarkDao().cursor(owner) }?.seq ?: 0L) > bobSeq }
        // Logged out and signed in again as Bob: Bob's mark arrives, read from the start again.
        run.call { run.graph.logoutPhone() }
        run.signedIn("bob@example.com")
        run.until(30_000) { marks.marks.value[RunKey("dev_bob", ClipKey("sB", "rB"))].orEmpty().any { it.text == "Bob's mark" } }
    }

    @Test fun aMarkTheServerRefusesIsShownFailed() {
        signedInRider()
        val owner = run.graph.existingMount()!!.deviceId
        val marks = run.graph.albumParts!!.marks
        // cam9 took no part in the run, so the server refuses the create.
        run.call { marks.add(ClipKey("s1", "r1"), owner, "cam9", "st1", 1_000L, "Wrong camera", null) }
        run.until { marks.marks.value[RunKey(owner, ClipKey("s1", "r1"))]?.singleOrNull()?.let { it.failed && !it.pending } == true }
    }

    @Test fun aNoteMadeOnATakeReachesTheServerAndAPullInstallsTheServersMetadata() {
        val me = signedInRider()
        val parts = run.graph.albumParts!!
        val key = ClipKey("s1", "r1")
        run.call { parts.reviews.saveNote(key, "Chin up") }
        run.until(30_000) { "Chin up" in call("GET", "/media/v4/recordings/metadata?after=0", me) }
        // The server holds a favourite for the take (as another phone of the account writes it); the next pass installs it.
        call("POST", "/media/v4/recordings/metadata", me,
            """{"v":"clip-metadata-v1","items":[{"sessionId":"s1","runId":"r1","item":"favorite","value":true,"baseSeq":0}]}""")
        parts.clips.metadata!!.poke()
        run.until(30_000) { parts.reviews.reviews.value[key]?.let { it.favorite && it.note == "Chin up" } == true }
    }
}
