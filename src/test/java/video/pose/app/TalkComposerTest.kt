package video.pose.app

import android.Manifest
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowInputEvent
import video.pose.app.album.ClipKey
import video.pose.app.chat.TalkEncoder
import video.pose.app.chat.TalkEncoderFactory
import video.pose.app.chat.TalkEngine
import video.pose.app.chat.TalkProfile
import video.pose.app.chat.TalkChime
import video.pose.app.chat.TalkPolicy
import video.pose.app.chat.TalkTones

/** What the Chat tab's composer sends into the open channel: a kept take, a voice message held, a member mentioned. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalkComposerTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /** As [AppRun.turning], laying out the screen as a frame would: the conversation's list composes its rows as laid out. */
    private fun step(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            run.turnDue()
            run.layOut()
        }
    }

    /** Long-presses the message that shows [label] and chooses [choice] in its menu. */
    private fun menu(label: String, choice: String) {
        val node = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnLongClick in it.config } }
        checkNotNull(node.config[SemanticsActions.OnLongClick].action).invoke()
        step { choice in run.text() }
        run.click(choice)
    }

    /** The descriptions the screen shows (icons). */
    private fun described(): List<String> = run.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Taps the last control shown as [label] (a sheet's row over the screen's). */
    private fun tapLast(label: String) {
        val node = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }.last()
        checkNotNull(node.config[SemanticsActions.OnClick].action).invoke()
    }

    /** [token]'s feed of [group] at the server. */
    private fun feed(token: String, group: String): String {
        run.send("POST", "/media/v4/chat/select", token, """{"group":"$group"}""".encodeToByteArray())
        return run.send("GET", "/media/v4/chat/feed?after=0&wait=0", token).replace("\\\"", "\"")
    }

    @Test fun aKeptTakeSentThroughAttachShowsAsItsCardWhichOpensInThePlayerAndIsForwarded() {
        // The rider's take r1, uploaded by cam1 and copied to this phone; cam1's account has channels Court 2 and Court 1,
        // which this phone joins (Court 1 last, so it is the one open).
        val (_, cam) = run.riderRun(copied = true)
        val clips = run.graph.albumParts!!.clips.clips
        run.until { clips.value.any { it.key == ClipKey("s1", "r1") } }
        val title = clips.value.single { it.key == ClipKey("s1", "r1") }.title
        val second = json(run.send("POST", "/media/v4/chat/groups", cam, """{"name":"Court 2","requestId":"g2"}""".encodeToByteArray()))["group"]!!
            .jsonPrimitive.content
        val code = json(run.send("POST", "/media/v4/chat/invite", cam, """{"group":"$second"}""".encodeToByteArray()))["invite"]!!
            .jsonObject["code"]!!.jsonPrimitive.content
        val talk = run.graph.chat.value!!.openTalk()
        talk.actions.join(code)
        run.until { talk.model.value.groups.any { it.id == second } }
        val group = run.inCamChannel(cam)
        run.until { "Chat" in run.text() }
        run.click("Chat")
        step { "Court 1" in run.text() && "Message" in run.text() }

        // Attach, Video: the pick lists the album's take; its tap sends the run card into Court 1.
        run.click("Attach")
        step { "Video" in run.text() }
        run.click("Video")
        step { "Send a video" in run.text() && title in run.text() }
        run.click(title)
        step { "Message" in run.text() && title in run.text() }
        // cam1's account, another member, reads the card at the server.
        run.until(45_000) { feed(cam, group).let { "\"run\"" in it && "\"runId\":\"r1\"" in it } }

        // The card opens the take in the player; back returns to the channel.
        run.click(title)
        step { "Share & export" in run.text() }
        (run.roots.first { it.view.isAttachedToWindow }.view.context as MainActivity).onBackPressedDispatcher.onBackPressed()
        step { "Message" in run.text() && title in run.text() }

        // The take is on this phone, so its card may be forwarded: to Court 2, where cam1 reads it as a run card.
        menu(title, "Forward")
        step { "Forward to" in run.text() && "Court 2" in run.text() }
        run.click("Court 2")
        step { "Forward to" !in run.text() }
        run.until(45_000) { feed(cam, second).let { "\"run\"" in it && "\"runId\":\"r1\"" in it } }
    }

    @Test fun aMemberMentionedFromTheMembersSheetsAndTheComposerIsNamedInTheSentMessages() {
        run.signedIn()
        // Bob's phone, whose channel Court 1 this phone joins.
        val bob = "dev_" + "b2".repeat(16)
        val token = json(run.send("POST", "/media/v4/devices", null, """{"owner":"$bob","publicKeySpki":"spki-bob"}""".encodeToByteArray()))["token"]!!
            .jsonPrimitive.content
        val group = run.inCamChannel(token)
        val talk = run.graph.chat.value!!.openTalk()
        run.until { talk.model.value.members.any { it.device == bob } }
        // Bob's name as the channel lists him (he gave none: his device's short form).
        val name = talk.model.value.members.first { it.device == bob }.let { it.person ?: it.name }
        run.until { "Chat" in run.text() }
        run.click("Chat")
        step { "Court 1" in run.text() && "Message" in run.text() }
        fun sent(words: String) {
            run.type("@$name $words")
            step { run.draft() == "@$name $words" }
            run.click("Send")
            step { run.draft() == "" }
            run.until(45_000) { feed(token, group).let { "@{$bob} $words" in it && "\"mentions\":[\"$bob\"]" in it } }
        }

        // The conversation's Members sheet: Bob's row, Mention.
        run.click("Members (2)")
        step { name in run.text() }
        tapLast(name)
        step { "Mention" in run.text() }
        run.click("Mention")
        step { run.draft() == "@$name " }
        sent("warm up")

        // The composer: a pure @ offers Bob, whose pick becomes the mention.
        run.type("@" + name.take(2))
        step { "@$name" in run.text() }
        run.click("@$name")
        step { run.draft() == "@$name " }
        sent("see you")

        // The Devices tab's Members: Mention there opens the Chat tab with Bob mentioned.
        run.click("Devices")
        step { "Members" in run.text() }
        run.click("Members")
        step { run.text().any { it.startsWith("Members (") } }
        tapLast(name)
        step { "Mention" in run.text() }
        run.click("Mention")
        step { run.draft() == "@$name " }
        sent("bring cones")
    }

    @Test fun aVoiceMessageHeldOnTheTalkControlIsSentWithTheQuoteAndMentionOfTheComposer() {
        run.signedIn()
        // Bob's phone, whose channel Court 1 this phone joins.
        val bob = "dev_" + "b2".repeat(16)
        val token = json(run.send("POST", "/media/v4/devices", null, """{"owner":"$bob","publicKeySpki":"spki-bob"}""".encodeToByteArray()))["token"]!!
            .jsonPrimitive.content
        val group = run.inCamChannel(token)
        val chat = run.graph.chat.value!!
        run.until { chat.openTalk().model.value.members.any { it.device == bob } }
        // The host has no Opus encoder: this one hands on one 20 ms packet for each 20 ms of the microphone's PCM.
        val opus = object : TalkEncoderFactory {
            override fun open(profile: TalkProfile) = object : TalkEncoder {
                override val preSkipSamples = 312
                override fun encode(pcm: ByteArray, offset: Int, size: Int, drain: (ByteArray) -> Unit) = drain(byteArrayOf(0x08, 0x11))
                override fun finish(drain: (ByteArray) -> Unit) {}
                override fun close() {}
            }
        }
        chat.engine = TalkEngine(run.graph.sharedMicrophone, chat.keyPair, chat.deviceId, opus, chat.talkSink, chat.liveClock)
        // The host's microphone hands silence, at the pace a microphone does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(size / 96L) }
        })
        run.until { "Chat" in run.text() }
        run.click("Chat")
        step { "Court 1" in run.text() && "Message" in run.text() }

        // A message of this phone, quoted; Bob mentioned from the Members sheet.
        run.type("warm up at five")
        run.click("Send")
        step { "warm up at five" in run.text() }
        menu("warm up at five", "Quote")
        step { "Remove quote" in described() }
        run.click("Members (2)")
        val name = chat.openTalk().model.value.members.first { it.device == bob }.let { it.person ?: it.name }
        step { name in run.text() }
        tapLast(name)
        step { "Mention" in run.text() }
        run.click("Mention")
        step { run.draft() == "@$name " }

        // Held on the composer's talk control until Bob reads the voice message at the server, then let go.
        val talking = { n: SemanticsNode -> "Hold to talk" in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val root = run.roots.first { r -> r.view.isAttachedToWindow && r.semanticsOwner.getAllSemanticsNodes(false).any(talking) }
        val at = root.semanticsOwner.getAllSemanticsNodes(false).first(talking).boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        val voice = Regex("\"id\":\"(m_[0-9a-f]+)\",\"kind\":\"voice\"")
        lateinit var id: String
        step(45_000) { voice.find(feed(token, group))?.also { id = it.groupValues[1] } != null }
        step { SystemClock.uptimeMillis() > down + 1_000 }
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        // The composer's quote went with it and is gone; Bob reads its quote, his mention and its chunks to their end.
        step { "Remove quote" !in described() }
        val message = feed(token, group).substringAfter("\"id\":\"$id\"").substringBefore("\"sig\"")
        check("\"quote\":{" in message && "\"mentions\":[\"$bob\"]" in message) { message }
        run.until(45_000) {
            json(run.send("GET", "/media/v4/chat/voice/$id", token))
                .let { it["end"] != null && it["have"]!!.jsonArray.size.toString() == it["expected"]!!.jsonPrimitive.content }
        }
    }

    /**
     * Signed in, in Bob's channel Court 1 (he listens there) with its conversation open in Chat, where this phone's talk
     * engine records the microphone; answers Bob's token and the channel.
     */
    private fun inTalk(): Pair<String, String> {
        run.signedIn()
        // Bob's phone, whose channel Court 1 this phone joins; he listens there.
        val bob = "dev_" + "b2".repeat(16)
        val token = json(run.send("POST", "/media/v4/devices", null, """{"owner":"$bob","publicKeySpki":"spki-bob"}""".encodeToByteArray()))["token"]!!
            .jsonPrimitive.content
        val group = run.inCamChannel(token)
        val chat = run.graph.chat.value!!
        // The host has no Opus encoder: this one hands on one 20 ms packet for each 20 ms of the microphone's PCM.
        val opus = object : TalkEncoderFactory {
            override fun open(profile: TalkProfile) = object : TalkEncoder {
                override val preSkipSamples = 312
                override fun encode(pcm: ByteArray, offset: Int, size: Int, drain: (ByteArray) -> Unit) = drain(byteArrayOf(0x08, 0x11))
                override fun finish(drain: (ByteArray) -> Unit) {}
                override fun close() {}
            }
        }
        chat.engine = TalkEngine(run.graph.sharedMicrophone, chat.keyPair, chat.deviceId, opus, chat.talkSink, chat.liveClock)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(size / 96L) }
        })
        run.until { "Chat" in run.text() }
        run.click("Chat")
        step { "Court 1" in run.text() && "Message" in run.text() }
        return token to group
    }

    /**
     * Talk pressed on the composer's talk control, held through [held] (a second unless given) and released; returns once
     * [ended] holds after it.
     */
    private fun holdTalk(held: () -> Unit = { System.currentTimeMillis().let { pressed -> step { System.currentTimeMillis() > pressed + 1_000 } } },
        ended: () -> Boolean) {
        val chat = run.graph.chat.value!!
        val talking = { n: SemanticsNode -> "Hold to talk" in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val root = run.roots.first { r -> r.view.isAttachedToWindow && r.semanticsOwner.getAllSemanticsNodes(false).any(talking) }
        val at = root.semanticsOwner.getAllSemanticsNodes(false).first(talking).boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        step { chat.openTalk().model.value.selfTalking }
        held()
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        step(45_000) { !chat.openTalk().model.value.selfTalking && ended() }
    }

    @Test fun aVoiceHeldWhileTheServerIsOutOfReachGoesOutNotLiveOnceItIsBack() {
        val (token, group) = inTalk()
        val chat = run.graph.chat.value!!
        // With the server out of reach, talk is held on the composer's talk control a second and let go.
        run.server.down()
        holdTalk { run.call { chat.store.messages() }.any { it.kind == "voice" && it.endJson != null } }
        val voice = run.call { chat.store.messages() }.single { it.kind == "voice" }

        // The server is back once the voice's live deadline has passed: it reaches Bob with its chunks and end, none of them
        // live, so his phone takes it the late way or holds it on the unheard bar rather than playing it as if spoken now.
        run.until(30_000) { chat.liveClock.nowMs() > (voice.liveUntilMs ?: 0L) }
        run.server.up()
        lateinit var events: List<JsonObject>
        // The push loop waits out its backoff (up to 30 s) and its idle wait after the failed pushes before it tries again.
        run.until(90_000) {
            run.send("POST", "/media/v4/chat/select", token, """{"group":"$group"}""".encodeToByteArray())
            events = json(run.send("GET", "/media/v4/chat/feed?after=0&wait=0", token))["events"]!!.jsonArray.map { it.jsonObject }
                .filter { voice.id in it.toString() }
            events.any { it["kind"]!!.jsonPrimitive.content == "end" }
        }
        check(events.any { it["kind"]!!.jsonPrimitive.content == "chunk" } && events.any { it["kind"]!!.jsonPrimitive.content == "message" }) { events }
        check(events.none { it["live"]!!.jsonPrimitive.content == "true" }) { events }
    }

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun aVoiceHeldInABusyChannelGoesOutLiveAsItIsSpokenAndItsEndFollows() {
        // Signed in, in Cleo's channel Court 1 with its conversation open in Chat, listening (as by default); the host's Opus
        // codecs record and play.
        SpeakingMember.opusCodecs()
        run.signedIn()
        val cleo = SpeakingMember(run)
        val group = cleo.channelJoinedHere()
        val chat = run.graph.chat.value!!
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential
        run.until { "Chat" in run.text() }
        run.click("Chat")
        step { "Court 1" in run.text() && "Message" in run.text() }

        // She talks a lot: 60 live voices of 9 chunks each reach this phone, and then their live windows pass.
        val busy = chat.liveClock.nowMs()
        repeat(60) { cleo.speaks(group, chunks = 9) }
        step(60_000) { runBlocking { chat.store.messages() }.count { it.kind == "voice" && it.complete } == 60 }
        step(60_000) { chat.liveClock.nowMs() > busy + TalkPolicy.LIVE_WINDOW_MS }
        // The channel's feed at the server after seq [after], as this phone reads it; read through to its head before the hold.
        fun page(after: Long) = json(run.send("GET", "/media/v4/chat/feed?after=$after&wait=0", token))
        var head = 0L
        do { val read = page(head).also { head = it["upTo"]!!.jsonPrimitive.long } } while (read["more"]!!.jsonPrimitive.boolean)

        // Talk held on the composer's talk control: while it is held, the server takes the voice's chunks live; let go, its
        // end follows its chunks.
        lateinit var chunks: List<JsonObject>
        holdTalk({
            step(30_000) { page(head)["events"]!!.jsonArray.map { it.jsonObject }.filter { it["kind"]!!.jsonPrimitive.content == "chunk" }
                .also { chunks = it }.size >= 2 }
            check(chat.openTalk().model.value.selfTalking && chunks.all { it["live"]!!.jsonPrimitive.boolean }) { chunks }
        }) {
            json(run.send("GET", "/media/v4/chat/voice/${chunks.first()["chunk"]!!.jsonObject["id"]!!.jsonPrimitive.content}", token))
                .let { it["end"] != null && it["have"]!!.jsonArray.size.toString() == it["expected"]!!.jsonPrimitive.content }
        }
    }

    @Config(shadows = [AudioTrackShortsShadow::class])
    @Test fun talkPressedAndReleasedSoundsItsStartAndEndTonesOnlyWhileChatTonesAreOn() {
        AudioTrackShortsShadow.played.clear()
        inTalk()
        val chat = run.graph.chat.value!!
        // The tones' tracks hold the start tone and the end tone whole; each start of one is a tone heard.
        val startTone = TalkChime.tone(TalkTones.START_HZ, TalkTones.START_MS).size
        val endTone = TalkChime.tone(TalkTones.END_HZ, TalkTones.END_MS).size
        fun tones() = synchronized(AudioTrackShortsShadow.played) { AudioTrackShortsShadow.played.filter { it == startTone || it == endTone } }
        val voices = { run.call { chat.store.messages() }.count { it.kind == "voice" && it.endJson != null } }

        /** Talk held a second and released; answers once its voice has ended. */
        fun talk() = voices().let { sent -> holdTalk { voices() > sent } }

        // Chat tones are on as the app comes: the press sounds the start tone, the release the end tone.
        check(run.graph.appSettings.talkTones.value)
        talk()
        step { tones() == listOf(startTone, endTone) }

        // Settings > Controls & prompts > Chat tones turned off: a talk sounds neither.
        run.click("Devices")
        step { runCatching { run.click("Settings") }.isSuccess }
        step { "Controls & prompts" in run.text() }
        run.click("Controls & prompts")
        step { "Chat tones" in run.text() }
        run.click("Chat tones")
        step { !run.graph.appSettings.talkTones.value }
        run.click("Close settings")
        step { "Close settings" !in described() }
        run.click("Chat")
        step { "Court 1" in run.text() && "Message" in run.text() }
        talk()
        check(tones() == listOf(startTone, endTone)) { tones() }
    }

    /**
     * Settings > Controls & prompts > Talk · Volume Down, hold: the phone's own key held on the Chat conversation, on
     * Devices and in the player talks until it is let go; a voice held to the 30 s cap leaves the next hold free; with
     * Listen off the key neither talks nor is taken; leaving the app while holding ends the voice.
     */
    @Test fun volumeDownHeldTalksOnEachScreenUntilItIsLetGo() {
        SpeakingMember.opusCodecs()
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = run.signedIn()
        run.call { run.graph.opportunitySecond() }
        val (_, cam) = run.cameraRun(copied = true)
        run.inCamChannel(cam)
        val chat = run.graph.chat.value!!
        /** Settings' [page], its [row] tapped, then [then]; the settings close once [done] holds. */
        fun settings(page: String, row: String, then: () -> Unit = {}, done: () -> Boolean) {
            step { "Devices" in run.text() }
            run.click("Devices")
            step { runCatching { run.click("Settings") }.isSuccess }
            step { "Controls & prompts" in run.text() }
            run.click(page)
            step { row in run.text() }
            run.click(row)
            then()
            step(done = done)
            run.click("Close settings")
            step { "Close settings" !in described() }
        }
        settings("Controls & prompts", "Talk · Off", { step { "Volume Down, hold" in run.text() }; run.click("Volume Down, hold") }) {
            "Talk · Volume Down, hold" in run.text()
        }

        // The phone's own volume key, as its input device (internal, not virtual) sends it.
        val device = InputDeviceBuilder.newBuilder().setId(1).setName("gpio-keys").setExternal(false).build()
        fun key(action: Int) = activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_VOLUME_DOWN)
            .also { Shadow.extract<ShadowInputEvent>(it).setDevice(device) })
        val talking = { chat.openTalk().model.value.selfTalking }
        fun voices() = run.call { chat.store.messages() }.filter { it.kind == "voice" }.map { it.id }
        /** The end of the voice sent since [before], once the server holds it. */
        fun ended(before: List<String>): JsonObject {
            step { (voices() - before).isNotEmpty() }
            val id = (voices() - before).single()
            var end: JsonObject? = null
            run.until(45_000) {
                runCatching { json(run.send("GET", "/media/v4/chat/voice/$id", cam))["end"]?.jsonObject }.getOrNull()?.also { end = it } != null
            }
            return json(end!!["end"].toString())
        }
        /** The key held a second and let go: the voice ends at once, a second long. */
        fun hold() {
            val before = voices()
            check(key(KeyEvent.ACTION_DOWN))
            step { talking() }
            val pressed = System.currentTimeMillis()
            step { System.currentTimeMillis() > pressed + 1_000 }
            check(key(KeyEvent.ACTION_UP))
            step { !talking() }
            val length = ended(before)["durationMs"]!!.jsonPrimitive.content.toLong()
            check(length in 1..3_000) { length }
        }

        run.click("Chat")
        step { "Court 1" in run.text() && "Message" in run.text() }
        hold()
        hold()
        run.click("Devices")
        hold()
        run.click("Media")
        step { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        step { run.labelled("Add a description") != null }
        hold()

        // Held past the cap, the voice ends by itself; the next hold talks again.
        check(key(KeyEvent.ACTION_DOWN))
        step { talking() }
        step(45_000) { !talking() }
        key(KeyEvent.ACTION_UP)
        hold()

        // Listen off: the key is left to change the volume.
        run.click("Back")
        settings("Chat", "Listen") { !run.graph.appSettings.talkListen.value }
        val before = voices()
        check(!key(KeyEvent.ACTION_DOWN) && !key(KeyEvent.ACTION_UP))
        check(!talking() && voices() == before)

        // Listen on again, the app left while the key is held: the voice ends.
        settings("Chat", "Listen") { run.graph.appSettings.talkListen.value }
        check(key(KeyEvent.ACTION_DOWN))
        step { talking() && (voices() - before).isNotEmpty() }
        run.background()
        step { !talking() }
        ended(before)
    }
}
