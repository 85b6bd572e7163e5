package video.pose.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatPushMessage
import video.pose.app.chat.HttpChat
import video.pose.app.chat.files.ChatFileCrypto
import video.pose.core.crypto.Crypto

/**
 * A channel message's actions in the Chat tab's conversation (save, share, forward, the unheard backlog, mark read,
 * delivery), as a user signed in on the login gate reaches them from the app's start, with another member stood in
 * over the replacement server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalkMessageActionsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** Another member's phone (Cleo's): its key and token at the server, and what she sends, signed as her composer signs it. */
    private inner class Cleo {
        val id = "dev_" + "c3".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = post("/devices", """{"owner":"$id","publicKeySpki":"${java.util.Base64.getEncoder().encodeToString(key.publicSpki)}"}""", null)["token"]!!.jsonPrimitive.content
        val chat = HttpChat(run.server.url + "/media/v4", { token })
        private var seq = 0L

        /** Cleo's channel [name] and an invite code to it. */
        fun channel(name: String): Pair<String, String> {
            val group = post("/chat/groups", """{"name":"$name","requestId":"r$name"}""", token)["group"]!!.jsonPrimitive.content
            return group to post("/chat/invite", """{"group":"$group"}""", token)["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        }

        fun envelope(group: String, kind: String) = ChatEnvelope.Envelope(id = "m_%016x".format(++seq), group = group, from = id,
            epoch = "e1", seq = seq, sentAtMs = System.currentTimeMillis(), kind = kind)

        /** Pushes [envelope]; with [liveMs], live for that long as her talk pushes it. */
        fun push(envelope: ChatEnvelope.Envelope, liveMs: Long = 0) {
            run.call { chat.pushMessages(liveMs, listOf(ChatPushMessage(envelope.id, ChatEnvelope.encode(envelope), ChatEnvelope.signEnvelope(key, envelope)))) }
        }

        /** Cleo's picture in [group] (her selected channel): its message, then its blob, as her sync pushes them. */
        fun shows(group: String) {
            val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                .toByteArray()
            val blob = ChatEnvelope.Blob("b_%016x".format(seq + 1), bytes.size.toLong(), "image/png", ChatEnvelope.sha256Hex(bytes), 64, 48)
            post("/chat/select", """{"group":"$group"}""", token)
            push(envelope(group, "picture").copy(blob = blob))
            run.call { chat.putBlob(blob.id, blob.mime, blob.sha256, bytes) }
        }

        /**
         * Cleo's voice message in [group]: its envelope, [chunks] chunks of [aus] access units (20 ms each) and its signed end;
         * live for [liveMs] as her talk sends it while she speaks, else as one sent [agoMs] ago and completed now (her phone was
         * offline meanwhile).
         */
        fun speaks(group: String, chunks: Int = 1, aus: Int = 1, liveMs: Long = 0, agoMs: Long = 0) {
            val envelope = envelope(group, "voice").let { it.copy(sentAtMs = it.sentAtMs - agoMs, voice = ChatEnvelope.Voice("opus", 48_000, 1, 16_000, 15, 312)) }
            push(envelope, liveMs)
            val bytes = ByteArray(5 * aus) { i -> byteArrayOf(0, 3, 0xf8.toByte(), 0xff.toByte(), 0xfe.toByte())[i % 5] }
            for (idx in 0 until chunks) {
                run.call { chat.putChunk(envelope.id, idx, bytes, aus, ChatEnvelope.signChunk(key, group, envelope.id, id, idx, aus, bytes), liveMs) }
            }
            val end = ChatEnvelope.End(1, envelope.id, group, id, chunks, chunks * aus, 20L * chunks * aus, "complete",
                List(chunks) { ChatEnvelope.sha256Hex(bytes) })
            run.call { chat.putEnd(envelope.id, ChatEnvelope.encodeEnd(end), ChatEnvelope.signEnd(key, end)) }
        }

        /** Cleo's file [name] in [group]: its one chunk encrypted, uploaded and confirmed, then its message. */
        fun files(group: String, name: String, plain: ByteArray) {
            val ref = ChatEnvelope.FileRef(ChatFileCrypto.newFileId(), name, "application/pdf", plain.size.toLong(), ChatFileCrypto.sha256Hex(plain),
                ChatFileCrypto.CHUNK_BYTES, 1, ChatFileCrypto.newKey(), ChatFileCrypto.newNonce())
            val sealed = ChatFileCrypto.encrypt(ChatFileCrypto.Key(ref.id, ref.k, ref.n, 1), 0, plain)
            val url = post("/chat/files/grants", """{"group":"$group","file":"${ref.id}","chunks":[0]}""", token)["grants"]!!.jsonArray[0]
                .jsonObject["url"]!!.jsonPrimitive.content
            run.send("PUT", url.removePrefix(run.server.url), token, sealed, json = false)
            post("/chat/files/confirm", """{"group":"$group","file":"${ref.id}","parts":[{"i":0,"bytes":${sealed.size},"sha256":"${ChatFileCrypto.sha256Hex(sealed)}"}]}""", token)
            push(envelope(group, "file").copy(file = ref))
        }

        /** Cleo's link to a video in [group]. */
        fun links(group: String, title: String) = push(envelope(group, "link").copy(link = ChatEnvelope.Link("youtube", "dQw4w9WgXcQ", VIDEO, "wide", title)))

        /** What the server holds in Cleo's channel [group]. */
        fun feed(group: String): String {
            post("/chat/select", """{"group":"$group"}""", token)
            return run.send("GET", "/media/v4/chat/feed?after=0&wait=0", token).replace("\\\"", "\"")
        }
    }

    /** The phone's MediaStore, as far as a save uses it: each inserted row's values and the bytes written to it. */
    class MediaShelf : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${rows.size + 1}").also { rows[it] = ContentValues(values); file(it).delete() }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri).apply { createNewFile() }, ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = if (uri in rows) 1 else 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(uri) != null) 1 else 0
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = rows[uri]?.getAsString("mime_type")

        companion object {
            val rows = LinkedHashMap<Uri, ContentValues>()
            fun file(uri: Uri) = File(System.getProperty("java.io.tmpdir"), "media-shelf-" + uri.toString().hashCode())
        }
    }

    private val talk get() = run.graph.chat.value!!.openTalk()

    /** This phone's token at the server. */
    private fun own(): String = run.graph.existingMount()!!.namespace.records.value!!.credential!!

    private fun post(path: String, body: String, token: String?): JsonObject =
        Json.parseToJsonElement(run.send("POST", "/media/v4$path", token, body.encodeToByteArray())).jsonObject

    /** Signed in on the login gate as ann@example.com, on the Chat tab with Cleo's channel [name] (of invite [code]) joined and open. */
    private fun inCleosChannel(code: String, name: String) {
        run.signedIn()
        run.until { "Chat" in run.text() }
        run.click("Chat")
        step { "Join a Channel" in run.text() }
        run.click("Join a Channel")
        step { "Enter Invite Code" in run.text() }
        run.click("Enter Invite Code")
        step { "Join a channel" in run.text() }
        run.type(code)
        // Joined, the conversation of the channel shows on the Chat tab, with no failure notice and nothing to mark read.
        step { name in run.text() && "Message" in run.text() }
        check("Needs network" !in run.text() && "Mark read" !in run.text())
    }

    /** As [AppRun.turning], laying the screen out as a frame would (the conversation composes its rows as they are laid out). */
    private fun step(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()} ${described()}" }
            Snapshot.sendApplyNotifications()
            run.turnDue()
            run.layOut()
        }
    }

    /** Lets a few frames pass (the looper's clock moving on), so the conversation has composed what its model holds. */
    private fun frames() = repeat(10) {
        Snapshot.sendApplyNotifications()
        run.turnDue()
        run.layOut()
    }

    /** Waits, on the Chat tab, for Cleo's picture to show once its blob is fetched. */
    private fun pictureFetched() {
        step { talk.model.value.readyBlobs.isNotEmpty() && "[Picture]" in described() }
    }

    /** The descriptions the screen shows (icons, pictures). */
    private fun described(): List<String> = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Long-presses the message that shows or is described as [label], then chooses [choice] in its menu. */
    private fun menu(label: String, choice: String) {
        val node = run.nodes().filter { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } || label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }.firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnLongClick in it.config } }
        checkNotNull(node.config[SemanticsActions.OnLongClick].action).invoke()
        step { choice in run.text() }
        run.click(choice)
    }

    @Test fun aVoiceMessageSavedFromItsMenuIsWrittenToDownloadsNamedInItsSendersZone() {
        MediaShelf.rows.clear()
        Robolectric.setupContentProvider(MediaShelf::class.java, "media")
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        // Cleo's phone is in Kiribati's Line Islands (UTC+14), as her app reports to the server; the roster tells this phone.
        run.send("POST", "/media/v4/chat/locale", cleo.token, """{"tz":"Pacific/Kiritimati"}""".encodeToByteArray())
        inCleosChannel(code, "Court 1")
        cleo.speaks(group)
        step { "[Voice]" in described() && run.text().any { it.startsWith("0:") } }
        menu("[Voice]", "Save")
        step { ShadowToast.getTextOfLatestToast() == "Saved" }
        val (uri, values) = MediaShelf.rows.entries.single()
        check(values.getAsString("relative_path") == "Download" && values.getAsString("_display_name").endsWith("_UTC+14.ogg")) {
            values.getAsString("_display_name")
        }
        check(String(MediaShelf.file(uri).readBytes().copyOfRange(0, 4)) == "OggS")
    }

    @Test fun aPictureSavedFromItsViewerIsWrittenToPicturesNamedInItsSendersZone() {
        MediaShelf.rows.clear()
        Robolectric.setupContentProvider(MediaShelf::class.java, "media")
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        run.send("POST", "/media/v4/chat/locale", cleo.token, """{"tz":"Pacific/Kiritimati"}""".encodeToByteArray())
        inCleosChannel(code, "Court 1")
        cleo.shows(group)
        pictureFetched()
        run.click("[Picture]")
        step { "More" in described() }
        run.click("More")
        step { "Save to gallery" in run.text() }
        run.click("Save to gallery")
        step { ShadowToast.getTextOfLatestToast() == "Saved" }
        val (uri, values) = MediaShelf.rows.entries.single()
        check(values.getAsString("relative_path") == "Pictures/Pose" && values.getAsString("mime_type") == "image/png" &&
            values.getAsString("_display_name").endsWith("_UTC+14.png")) { values.getAsString("_display_name") }
        check(MediaShelf.file(uri).readBytes().copyOfRange(1, 4).decodeToString() == "PNG")
    }

    @Test fun aPictureAndALinkSharedFromTheirMenusReachTheShareSheet() {
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        cleo.shows(group)
        cleo.links(group, "Serve drill")
        pictureFetched()
        step { "Serve drill" in run.text() }
        val started = shadowOf(run.app)
        menu("[Picture]", "Share")
        lateinit var chooser: Intent
        step { started.nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val picture = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = picture.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        check(picture.type == "image/png" && stream.authority == "video.pose.app.talkfiles")
        check(run.app.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.copyOfRange(1, 4).decodeToString() == "PNG")
        menu("Serve drill", "Share")
        step { started.nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        check(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT) == VIDEO)
    }

    @Test fun aTextAndAPictureForwardedToAnotherChannelArriveThere() {
        val cleo = Cleo()
        val (other, otherCode) = cleo.channel("Court 2")
        val (group, code) = cleo.channel("Court 1")
        // This phone joins Court 1 on the Chat tab and Court 2 by its code, then switches back to Court 1.
        inCleosChannel(code, "Court 1")
        run.call { talk.submitJoin(video.pose.app.chat.JoinInput.Code(otherCode)) }
        step { "Court 2" in run.text() }
        run.click("Court 2 Switch channel")
        step { "Court 1" in run.text() }
        run.click("Court 1")
        step { talk.model.value.groups.any { it.id == group && it.selected } && "Court 2" !in run.text() }
        cleo.shows(group)
        cleo.push(cleo.envelope(group, "text").copy(text = "warm up at five"))
        pictureFetched()
        step { "warm up at five" in run.text() }
        for (message in listOf("warm up at five", "[Picture]")) {
            menu(message, "Forward")
            step { "Forward to" in run.text() && "Court 2" in run.text() }
            run.click("Court 2")
            step { "Forward to" !in run.text() }
        }
        run.until(30_000) { cleo.feed(other).let { "warm up at five" in it && "\"picture\"" in it } }
    }

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun voiceMessagesPlayedToTheirEndAreHeardHereAndAtTheServer() {
        opusDecoder()
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        // With Listening turned off (Settings > Chat > Listen), her voices, live or not, go to the unheard bar instead of playing.
        listening(false)
        cleo.speaks(group, liveMs = 10_000)
        repeat(2) { cleo.speaks(group) }
        step { "3 unheard" in run.text() }
        // One tapped and played to its end, then the other two by Play unheard; their end settles the bar as Stop playing would.
        run.click("[Voice]")
        step { "2 unheard" in run.text() }
        run.click("Play unheard")
        step { "unheard" !in run.text().joinToString() && "Stop playing" !in run.text() && !talk.model.value.playingBacklog }
        check(talk.model.value.rows.filter { it.kind == "voice" }.let { voices -> voices.size == 3 && voices.all { it.heard } })
        // The account's state at the server holds the three as played.
        val account = Json.parseToJsonElement(run.send("GET", "/account/principal", own())).jsonObject["principal"]!!.jsonObject["accountId"]!!.jsonPrimitive.content
        val generation = talk.model.value.groups.first { it.id == group }.generation
        run.until(30_000) {
            run.send("GET", "/media/v4/chat/state?account=$account&group=$group&generation=$generation&after=0", own()).split("\"bits\":2").size == 4
        }
    }

    /** Turns Settings > Chat's Listen [on] or off, from the Chat tab and back to it. */
    private fun listening(on: Boolean) {
        run.click("Devices")
        step { runCatching { run.click("Settings") }.isSuccess }
        step { "Chat" in run.text() && "Controls & prompts" in run.text() }
        run.click("Chat")
        step { "Listen" in run.text() }
        run.click("Listen")
        step { run.graph.appSettings.talkListen.value == on }
        run.click("Close settings")
        step { "Close settings" !in described() && "Chat" in run.text() }
        run.click("Chat")
        step { "Message" in run.text() && ("\u25cf Listening" in run.text()) == on }
    }

    /** The host has no Opus decoder: its stand-in hands 20 ms of silence for each packet. */
    private fun opusDecoder() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(64, 1_920) { input, output ->
        input.position(input.limit())
        output.put(ByteArray(1_920))
    })

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun anotherMembersVoicesPlayByThemselvesWhileListeningLiveOrCompletedLateAndEndHeard() {
        opusDecoder()
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        step { "\u25cf Listening" in run.text() }
        // Two voices Cleo sends while this phone listens play as they come, one after the other, and end heard.
        repeat(2) { cleo.speaks(group, liveMs = 10_000) }
        step(45_000) { talk.model.value.rows.filter { it.kind == "voice" }.let { it.size == 2 && it.all { v -> v.heard } } && "unheard" !in run.text().joinToString() }
        // One she sent a little earlier, completed only now, plays late by itself; one sent past the late window goes to the bar.
        cleo.speaks(group, agoMs = 30_000)
        step(45_000) { talk.model.value.rows.filter { it.kind == "voice" }.let { it.size == 3 && it.all { v -> v.heard } } }
        cleo.speaks(group, agoMs = 5 * 60_000)
        step(45_000) { "1 unheard" in run.text() }
        check(talk.model.value.rows.filter { it.kind == "voice" }.count { !it.heard } == 1)
    }

    @Test fun aSummarysMessageLinkOpensChatAtTheMessageAndBackReturnsToTheSummary() {
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        for (text in listOf("warm up at five", "courts at six", "bring cones")) cleo.push(cleo.envelope(group, "text").copy(text = text))
        step { "bring cones" in run.text() }
        // The Summary tab's summary of the day: Cleo's point links to her message.
        run.click("Summary")
        step { "Generate" in run.text() }
        run.click("Generate")
        val point = { run.nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { ": warm up at five" in it.text } } }
        step(60_000) { point() != null }
        checkNotNull(generateSequence(point()) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
        // Chat opens at the message; Back returns to the summary.
        step { "Message" in run.text() && "warm up at five" in run.text() && point() == null }
        (run.roots.first { it.view.isAttachedToWindow }.view.context as MainActivity).onBackPressedDispatcher.onBackPressed()
        step { point() != null && "Message" !in run.text() }
    }

    @Test fun aChannelMarkedReadLosesItsUnheardCountAndTellsTheServer() {
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        cleo.speaks(group)
        cleo.speaks(group)
        // The Chat tab's badge and the bar over the composer count them.
        step { "2 unheard" in run.text() && "2" in run.text() }
        run.click("Mark read")
        step { "2 unheard" !in run.text() && "2" !in run.text() && "Mark read" !in run.text() }
        val account = Json.parseToJsonElement(run.send("GET", "/account/principal", own())).jsonObject["principal"]!!.jsonObject["accountId"]!!.jsonPrimitive.content
        val generation = talk.model.value.groups.first { it.id == group }.generation
        run.until(30_000) {
            run.send("GET", "/media/v4/chat/state?account=$account&group=$group&generation=$generation&after=0", own()).split("\"bits\":9").size == 3
        }
    }

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun voicesPlayedToTheirEndOrStoppedPlayAgainFromTheirRows() {
        // The host has no Opus decoder: its stand-in hands 20 ms of silence for each packet.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(64, 1_920) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(1_920))
        })
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        // Listening off, so her voices wait in the unheard bar for a tap. Two short voices (0.3 s) and a long one (6 s).
        listening(false)
        repeat(2) { cleo.speaks(group, aus = 15) }
        cleo.speaks(group, chunks = 20, aus = 15)
        step { "3 unheard" in run.text() && run.nodes().count { "[Voice]" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } == 3 }
        val ids = talk.model.value.rows.filter { it.kind == "voice" }.map { it.id }
        // Each voice the conversation plays, as its rows follow it.
        val played = CopyOnWriteArrayList<String?>()
        val watch = CoroutineScope(Dispatchers.Default).launch { talk.playing.collect { played += it } }
        /** Taps the [index]th voice row's button. */
        fun tap(index: Int) {
            val node = run.nodes().filter { "[Voice]" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }[index]
            checkNotNull(generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
        }
        // Each short voice, tapped, plays to its end and leaves its row; tapped again it plays again.
        for (index in 0..1) repeat(2) { time ->
            tap(index)
            step { played.count { it == ids[index] } > time && talk.playingVoiceId == null && talk.model.value.playingVoiceId == null }
            frames()
        }
        // The long one, stopped halfway by a second tap, plays again from its row.
        tap(2)
        step { talk.model.value.playingVoiceId == ids[2] }
        tap(2)
        step { talk.playingVoiceId == null && talk.model.value.playingVoiceId == null }
        frames()
        tap(2)
        step { talk.model.value.playingVoiceId == ids[2] }
        watch.cancel()
    }

    @Test fun messagesSentHereShowAsSentAndTheOtherMembersReadShowsUnderThem() {
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        // Each message sent turns from "On this phone" to sent (a server seq, Info in its menu) once the server has it.
        for (words in listOf("warm up at five", "bring the cones")) {
            run.type(words)
            run.click("Send")
            step { talk.model.value.rows.any { it.text == words && it.serverSeq != null } }
        }
        // Cleo reads both: her read shows under them without Info being opened.
        val seq = talk.model.value.rows.last { it.text == "bring the cones" }.serverSeq!!
        run.send("POST", "/media/v4/chat/read", cleo.token, """{"group":"$group","through":$seq}""".encodeToByteArray())
        step { "Read" in described() }
        menu("bring the cones", "Info")
        step { "Delivery" in run.text() }
    }

    @Test fun thisPhonesReadReachesTheServerWithoutInfoAndSettingsOffersSharingIt() {
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        cleo.push(cleo.envelope(group, "text").copy(text = "warm up at five"))
        cleo.push(cleo.envelope(group, "text").copy(text = "bring the cones"))
        step { "bring the cones" in run.text() && talk.model.value.rows.any { it.text == "bring the cones" && it.serverSeq != null } }
        val seq = talk.model.value.rows.last { it.text == "bring the cones" }.serverSeq!!
        // The server holds this phone's read position through Cleo's last message, as she reads it.
        step(30_000) {
            Json.parseToJsonElement(run.send("GET", "/media/v4/chat/reads?group=$group", cleo.token)).jsonObject["reads"]!!.jsonArray
                .any { it.jsonObject["device"]!!.jsonPrimitive.content == run.graph.chat.value!!.deviceId && it.jsonObject["through"]?.jsonPrimitive?.content == "$seq" }
        }
        // Settings' Chat page offers the share-read switch.
        step { "Settings" in described() }
        run.click("Settings")
        step { "Chat" in run.text() && "Recording" in run.text() }
        run.clickLast("Chat")
        step { "Share read receipts" in run.text() }
    }

    @Test fun anotherMembersTypingShowsAndGoesAndTheMembersSheetShowsWhenTheyWereSeen() {
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        // Cleo's phone reads her channel (she is seen), then she types.
        cleo.feed(group)
        run.send("POST", "/media/v4/chat/signal", cleo.token, """{"group":"$group"}""".encodeToByteArray())
        step { run.text().any { it.endsWith("is typing…") } }
        step { run.text().none { it.endsWith("is typing…") } }
        run.click("Members (2)")
        step { "Online" in run.text() }
    }

    @Test fun aCaptionPreferenceChangedOnAnotherDeviceOfTheAccountReachesSettings() {
        val cleo = Cleo()
        val (_, code) = cleo.channel("Court 1")
        // Ann's tablet, signed in to her account first, which keeps its display prefs. (The host's HttpURLConnection sends no
        // PATCH, so this phone's own first write of its prefs, which an account holding none would ask for, fails here.)
        val tablet = post("/devices", """{"owner":"dev_${"a7".repeat(16)}","publicKeySpki":"spki-tablet"}""", null)["token"]!!.jsonPrimitive.content
        post("/account/email/code", """{"identifier":"ann@example.com","purpose":"sign-in"}""", tablet)
        val principal = Json.parseToJsonElement(run.send("GET", "/account/principal", tablet)).jsonObject["principal"]!!
        post("/account/email/verify", """{"identifier":"ann@example.com","code":"${run.server.lastCode("ann@example.com")}","expectedPrincipal":$principal}""", tablet)
        fun saved(prefs: String) {
            val patch = HttpRequest.newBuilder(URI(run.server.url + "/media/v4/account/media-prefs/display")).header("Authorization", "Bearer $tablet")
                .header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString("""{"v":"media-prefs-v2",$prefs}"""))
            check(HttpClient.newHttpClient().send(patch.build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200)
        }
        saved(""""captions":false,"captionMode":"original"""")
        inCleosChannel(code, "Court 1")
        // The tablet turns captions on, in both languages.
        saved(""""captions":true,"captionMode":"both"""")
        // This phone's Settings list shows captions in both languages.
        step { "Settings" in described() }
        run.click("Settings")
        step(30_000) { run.text().any { it.endsWith(" · Both") } }
    }

    @Test fun aSentMessagesInfoShowsItsDelivery() {
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        step { "Message" in run.text() }
        run.type("warm up at five")
        run.click("Send")
        run.until(45_000) { "warm up at five" in cleo.feed(group) }
        // Cleo answers; the conversation reads its messages again as her answer arrives.
        cleo.push(cleo.envelope(group, "text").copy(text = "see you there"))
        step { "see you there" in run.text() && talk.model.value.rows.any { it.text == "warm up at five" && it.serverSeq != null } }
        menu("warm up at five", "Info")
        step { "Delivery" in run.text() && "On the server" in run.text() }
    }

    @Test fun aFileAnotherMemberSentIsDownloadedFromItsCardAndOpened() {
        MediaShelf.rows.clear()
        Robolectric.setupContentProvider(MediaShelf::class.java, "media")
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        // As the manifest's startup provider does on a device (the host runs no providers): the download runs as WorkManager's work.
        // A WorkManager an earlier test left (over its own app) is let go first.
        releaseWorkManager()
        WorkManager.initialize(run.app, Configuration.Builder().build())
        try {
            val plain = "%PDF-1.4 drills".encodeToByteArray()
            cleo.files(group, "drills.pdf", plain)
            step { "drills.pdf" in run.text() }
            run.click("drills.pdf")
            // The host's network is up: WorkManager's network constraint hears so from the callbacks it registered.
            val connectivity = shadowOf(run.app.getSystemService(ConnectivityManager::class.java))
            val up = ShadowNetworkCapabilities.newInstance().also { caps ->
                listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    .forEach { shadowOf(caps).addCapability(it) }
            }
            step(60_000) {
                connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), up) }
                "Open" in run.text()
            }
            run.click("Open")
            lateinit var opened: Intent
            step { shadowOf(run.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { opened = it } != null }
            check(MediaShelf.rows[opened.data]?.getAsString("relative_path") == "Download" && MediaShelf.file(opened.data!!).readBytes().contentEquals(plain))
        } finally {
            WorkManager.getInstance(run.app).cancelAllWork()
            releaseWorkManager()
        }
    }

    private fun releaseWorkManager() {
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }

    private companion object {
        const val VIDEO = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"
    }
}
