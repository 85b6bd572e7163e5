/*
 * Runs the Talk chat end to end under Robolectric, each test with its own AppRun whose graph talks
 * to the server at run.server.url. Most tests enroll the phone, refresh the account so the graph's
 * chat exists, open Talk, and create or join a channel before acting through talk.actions, the
 * composer or the store. Another member's phone is played by plain HttpURLConnection calls in
 * other and bytes, and by HttpChat with that member's token and P256 key for signed pushes.
 * Outcomes are awaited with run.until, which polls the server's feed, blobs, reads, voice or state
 * endpoints, or the local store and Talk's model, because sends and syncs run on the app's
 * background loops.
 */
package video.pose.app

import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import video.pose.app.album.ComparisonDescriptor
import video.pose.app.album.ComparisonRef
import video.pose.app.album.SavedComparisonResult
import video.pose.app.chat.ChannelLinks
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatPullWorker
import video.pose.app.chat.ChatPushMessage
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.HttpChat
import video.pose.app.chat.PhoneLearningRemote
import video.pose.app.chat.JoinInput
import video.pose.app.chat.TalkEncoder
import video.pose.app.chat.TalkEncoderFactory
import video.pose.app.chat.TalkEngine
import video.pose.app.chat.TalkProfile
import video.pose.app.chat.createChannel
import video.pose.app.chat.join
import video.pose.app.ui.TalkComparisonGlue
import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

/** Talk as AppGraph starts it at the mount, with the replacement server and, where needed, another member's phone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalkTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** A request of another phone to the server. */
    private fun other(method: String, path: String, body: String?, token: String?): String {
        // Paths are relative to /media/v4. A reply outside 2xx makes inputStream throw, which the
        // tests that poll for a resource not made yet catch with runCatching.
        val c = URL(run.server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // A null token sends no Authorization header, which device registration relies on.
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            // doOutput has to be set before the body is written; the request then goes out with
            // the body as its content.
            c.doOutput = true
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    /**
     * Unlike other, a reply other than 200 yields null instead of an exception, so a poll can
     * simply ask whether the blob has arrived yet.
     */
    private fun bytes(path: String, token: String?): ByteArray? {
        val c = URL(run.server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return if (c.responseCode == 200) c.inputStream.use { it.readBytes() } else null
    }

    /**
     * Turns a raw reply into a JSON object for reading fields such as token, group or invite.code.
     */
    private fun String.json(): JsonObject = Json.parseToJsonElement(this).jsonObject

    @Test fun aChannelCreatedInTalkIsMadeAtTheServerAndSelected() {
        run.enrolled()
        // The test expects run.graph.chat to be set once this refresh returns; the !! below fails
        // the test otherwise.
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        // The channel is created under the account's creation identity; afterwards the new group
        // is the one Talk has selected, which selectedGroup reads back.
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        val group = run.call { chat.selectedGroup() }!!
        // The mount's stored credential is this phone's bearer token, used to query the server as
        // this phone.
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential
        // The server's record of the group must carry the name given at creation; the check is a
        // substring of the raw JSON.
        assertTrue("\"name\":\"Court 1\"" in other("GET", "/chat/group?group=$group", null, token))
    }

    @Test fun anotherMembersTextShowsInTalkAndTheAnswerTypedThereReachesThem() {
        // Bob's phone: its key, its token, and the channel it invites this phone to.
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        // The other member's device registers first, and the group and invite are made with its
        // token, so this phone joins as a second member.
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token).json()["group"]!!.jsonPrimitive.content
        val code = other("POST", "/chat/invite", """{"group":"$group"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content

        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        // Waits until the group both appears and is selected, so the rows and actions that follow
        // refer to it.
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }

        // Bob's text, signed with his key as his phone's composer signs it.
        val hello = ChatEnvelope.Envelope(id = "m_%016x".format(1), group = group, from = bob, epoch = "e1", seq = 1,
            sentAtMs = System.currentTimeMillis(), kind = "text", text = "warm up at five")
        run.call { HttpChat(run.server.url + "/media/v4", { token })
            .pushMessages(0, listOf(ChatPushMessage(hello.id, ChatEnvelope.encode(hello), ChatEnvelope.signEnvelope(key, hello)))) }
        // A refresh is requested on every poll before the rows are checked, so a pull that missed
        // the message gets another try.
        run.until { talk.scheduleRefresh(); talk.model.value.rows.any { it.text == "warm up at five" } }

        talk.actions.sendText("see you there")
        // The push loop waits out its backoff (up to 30 s) after a failed push before it tries again.
        run.until(45_000) { "see you there" in other("GET", "/chat/feed?after=0&wait=0", null, token) }
    }

    @Test fun aPicturePickedInTalkIsSentAndItsBytesReachTheServer() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        val shot = File(run.app.cacheDir, "shot.png")
        // Writes a real 64×48 PNG into the cache so the picked Uri points at decodable image
        // bytes.
        shot.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        talk.picturesPicked(listOf(Uri.fromFile(shot)))
        talk.actions.sendPictures("")
        // The picture message is read from the local store first; its blob id and recorded hash
        // are what the server is then checked against.
        run.until { run.call { chat.store.messages() }.any { it.kind == "picture" } }
        val sent = run.call { chat.store.messages() }.single { it.kind == "picture" }
        val blob = run.call { chat.store.blob(sent.blobId!!) }!!
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential
        // The wait ends only when the feed lists the message and the blob fetch answers 200.
        run.until(45_000) { sent.id in other("GET", "/chat/feed?after=0&wait=0", null, token) && bytes("/chat/blobs/${blob.blobId}", token) != null }
        // The bytes held at the server must hash to the sha256 the store recorded for the blob.
        assertEquals(blob.sha256, ChatEnvelope.sha256Hex(bytes("/chat/blobs/${blob.blobId}", token)!!))
    }

    @Test fun aReadIsSharedWithTheServerAndAnotherMembersReadShowsInTalk() {
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token).json()["group"]!!.jsonPrimitive.content
        val code = other("POST", "/chat/invite", """{"group":"$group"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
        val hello = ChatEnvelope.Envelope(id = "m_%016x".format(1), group = group, from = bob, epoch = "e1", seq = 1,
            sentAtMs = System.currentTimeMillis(), kind = "text", text = "warm up at five")
        run.call { HttpChat(run.server.url + "/media/v4", { token })
            .pushMessages(0, listOf(ChatPushMessage(hello.id, ChatEnvelope.encode(hello), ChatEnvelope.signEnvelope(key, hello)))) }
        // serverSeq is set once the message has come back through the server's feed; that number
        // is the position the reads below refer to.
        run.until { talk.scheduleRefresh(); run.call { chat.store.message(hello.id) }?.serverSeq != null }
        val seq = run.call { chat.store.message(hello.id) }!!.serverSeq!!

        // Sharing is turned on before the read is reported; the wait then expects the server's
        // reads for the group to list this device through seq.
        talk.actions.setShareRead(true)
        talk.actions.reportRead(seq)
        run.until {
            // through is compared as text because the JSON primitive's content is a string.
            other("GET", "/chat/reads?group=$group", null, token).json()["reads"]!!.jsonArray.map { it.jsonObject }
                .any { it["device"]!!.jsonPrimitive.content == chat.deviceId && it["through"]?.jsonPrimitive?.content == "$seq" }
        }
        // The other member turns sharing on and reports the same seq, so this phone has a read of
        // theirs to show.
        other("POST", "/chat/settings", """{"shareRead":true}""", token)
        other("POST", "/chat/read", """{"group":"$group","through":$seq}""", token)
        // Reads are loaded again on each poll; readPositions is keyed by the member's device id.
        run.until { talk.actions.loadReads(); talk.model.value.readPositions[bob]?.through == seq }
    }

    @Test fun theBackgroundPullPushesWhatTheAppLeftUnsent() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        run.call { createChannel(chat, chat.openTalk(), "Court 1", chat.creationIdentity()!!) }
        // The app's live loops end, as when its process sits in the background; the schedule waits in the store.
        chat.chatScope.cancel()
        val schedule = ChatSchedule.Schedule("Tomorrow", System.currentTimeMillis() + 86_400_000L, "UTC",
            listOf(ChatSchedule.Activity("Drills", 30, ChatSchedule.Type.PRACTICE)))
        // The schedule is stored for the selected group, but with the chat scope cancelled nothing
        // pushes it yet, which the feed check just below confirms.
        val id = run.call { chat.composer!!.sendSchedule(schedule, chat.store.groupSelection()) }!!
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential
        assertFalse(id in other("GET", "/chat/feed?after=0&wait=0", null, token))
        // A run of the pull worker, with the reconciler the app assigned.
        assertEquals(ListenableWorker.Result.success(), run.call { ChatPullWorker.runOnce(ChatPullWorker.reconciler) })
        // After one worker run the message is in the server's feed, so runOnce pushes what was
        // left unsent as well as pulling.
        assertTrue(id in other("GET", "/chat/feed?after=0&wait=0", null, token))
    }

    @Test fun aChannelLinkPastedInTalkJoinsThatChannel() {
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token).json()["group"]!!.jsonPrimitive.content
        // The server hands out a link URL for the group; tokenOf extracts its token, and the !!
        // fails the test if the URL carries none.
        val link = other("GET", "/chat/link?group=$group", null, token).json()["url"]!!.jsonPrimitive.content
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val talk = run.graph.chat.value!!.openTalk()
        // As the join screen hands on what was pasted.
        talk.join(JoinInput.Link(ChannelLinks.tokenOf(link)!!), null)
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
    }

    @Test fun aFileSentInTalkIsUploadedToTheServer() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        // As the manifest's startup provider does on a device (the host runs no providers).
        if (!WorkManager.isInitialized()) WorkManager.initialize(run.app, Configuration.Builder().build())
        val plan = File(run.app.cacheDir, "plan.txt").apply { writeText("serve, then volley") }
        // files() is nullable, and the !! fails the test if Talk offers no file sender.
        talk.actions.files()!!.send(Uri.fromFile(plan))
        run.until { run.call { chat.store.messages() }.any { it.kind == "file" } }
        val sent = run.call { chat.store.messages() }.single { it.kind == "file" }
        // The file's name and id come from the decoded envelope; the id is what the server's file
        // state is asked about.
        val file = ChatEnvelope.decodeEnvelope(sent.envelope).file!!
        assertEquals("plan.txt", file.name)
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential
        // ChatFileWorker, as WorkManager runs it once its network constraint is met (the host reports no network
        // on its own), puts the encrypted chunks and confirms them.
        val connectivity = shadowOf(run.app.getSystemService(ConnectivityManager::class.java))
        // Network 1 and the capabilities below are reported to every registered callback on each
        // poll, so a callback registered late still sees them.
        val network = ShadowNetwork.newInstance(1)
        val online = ShadowNetworkCapabilities.newInstance().also { caps ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(caps).addCapability(it) }
        }
        // The work manager outlives the test in the host: its work ends with the test.
        try {
            run.until(45_000) {
                connectivity.networkCallbacks.toList().forEach { it.onCapabilitiesChanged(network, online) }
                // A state request for a file the server doesn't know yet throws in other;
                // runCatching turns that into another poll.
                runCatching { other("GET", "/chat/files/state?group=${sent.groupId}&file=${file.id}", null, token) }
                    .getOrNull()?.let { "\"COMPLETE\"" in it } == true
            }
        } finally {
            // Runs even when the wait times out, so queued work is cancelled either way.
            WorkManager.getInstance(run.app).cancelAllWork()
        }
    }

    @Test fun aLiveTextFromAnotherMemberIsReadAloudFromItsSpokenClip() {
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token).json()["group"]!!.jsonPrimitive.content
        val code = other("POST", "/chat/invite", """{"group":"$group"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
        // Listening and reading aloud are both turned on before the message arrives.
        talk.actions.setListen(true)
        talk.actions.setReadAloud(true)

        // Bob's composer: the server's spoken clip of the text, put as a blob the text carries.
        val clip = other("POST", "/chat/tts", """{"text":"warm up at five"}""", token).json()["b64"]!!.jsonPrimitive.content.fromBase64()
        val bobChat = HttpChat(run.server.url + "/media/v4", { token })
        // The blob records the clip's length, mime type and sha256 under a fixed id, and the
        // envelope below carries it.
        val blob = ChatEnvelope.Blob("b_%016x".format(7), clip.size.toLong(), "audio/mpeg", ChatEnvelope.sha256Hex(clip))
        run.call { bobChat.putBlob(blob.id, blob.mime, blob.sha256, clip) }
        // The host has no mp3 decoder: its extractor serves the clip's frames and its codec records what it is fed.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("MediaDataSource"), MediaFormat.createAudioFormat("audio/mpeg", 24_000, 1), clip)
        val fed = ByteArrayOutputStream()
        // Each input buffer the decoder receives is copied into fed; the lock guards fed against
        // the test thread reading it.
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, _ ->
            synchronized(fed) { fed.write(ByteArray(input.remaining()).also { input.get(it) }) }
        })
        val hello = ChatEnvelope.Envelope(id = "m_%016x".format(1), group = group, from = bob, epoch = "e1", seq = 1,
            sentAtMs = System.currentTimeMillis(), kind = "text", text = "warm up at five", blob = blob)
        run.call { bobChat.pushMessages(10_000, listOf(ChatPushMessage(hello.id, ChatEnvelope.encode(hello), ChatEnvelope.signEnvelope(key, hello)))) }
        run.until { synchronized(fed) { fed.size() } >= clip.size }
        // Only the first clip.size bytes are compared, so extra bytes fed after the clip don't
        // fail the check.
        assertTrue(synchronized(fed) { fed.toByteArray() }.copyOf(clip.size).contentEquals(clip))
    }

    @Test fun aVoiceMessageRecordedInTalkIsSentWithItsChunksAndEnd() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        // The host has no Opus encoder: this one hands on one 20 ms packet for each 20 ms of the microphone's PCM.
        val opus = object : TalkEncoderFactory {
            override fun open(profile: TalkProfile) = object : TalkEncoder {
                override val preSkipSamples = 312
                // Every encode call drains the same two-byte packet, whatever PCM it receives;
                // finish drains nothing.
                override fun encode(pcm: ByteArray, offset: Int, size: Int, drain: (ByteArray) -> Unit) = drain(byteArrayOf(0x08, 0x11))
                override fun finish(drain: (ByteArray) -> Unit) {}
                override fun close() {}
            }
        }
        // Replaces the chat's engine with one built on the encoder above, reusing the shared
        // microphone, key pair, device id, sink and clock.
        chat.engine = TalkEngine(run.graph.sharedMicrophone, chat.keyPair, chat.deviceId, opus, chat.talkSink, chat.liveClock)
        // The host's microphone hands silence, at the pace a microphone does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Reports the full requested size as read and sleeps size/96 ms, for example 20 ms for
            // 1920 bytes.
            override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(size / 96L) }
        })
        // Talking starts only once a press would have a selected channel.
        run.until { talk.selectionAtPress() != null }
        run.call { talk.startTalkNow() }
        // At least two chunks are stored before talking stops, so the voice message carries more
        // than one chunk before its end.
        run.until(45_000) { run.call { chat.store.messages().filter { it.kind == "voice" }.any { chat.store.dao.chunks(it.id).size >= 2 } } }
        talk.stopTalkNow()
        val id = run.call { chat.store.messages() }.single { it.kind == "voice" }.id
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential
        run.until(45_000) {
            // The server's voice record counts as complete when it has an end and the count of
            // chunks it holds equals expected, compared as text.
            id in other("GET", "/chat/feed?after=0&wait=0", null, token) &&
                runCatching { other("GET", "/chat/voice/$id", null, token).json() }.getOrNull()
                    ?.let { it["end"] != null && it["have"]!!.jsonArray.size.toString() == it["expected"]!!.jsonPrimitive.content } == true
        }
    }

    @Test fun markingAllSeenInTalkReadsTheChannelsVideoThreadsAtTheServer() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        // The pair gives the group and its generation; the read-state endpoint is asked with both.
        val (group, generation) = run.call { chat.store.groupSelection() }!!
        // The comments store reads a channel through the signed-in principal, which the app reads after the sign-in.
        run.until { run.graph.account.currentAuthenticatedPrincipal(run.graph.existingMount()!!.deviceId) != null }
        // Marks the channel seen through 1, which the wait below expects back from the server as
        // allReadSeq.
        talk.actions.markAllSeen(group, generation, 1)
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential
        val account = chat.creationIdentity()!!.accountId
        run.until(45_000) {
            "\"allReadSeq\":1" in other("GET", "/chat/video-threads/read-state?account=$account&group=$group&generation=$generation&after=0", null, token)
        }
    }

    @Test fun aRunCardOpenedInTalkIsLookedUpInItsChannel() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        run.until { talk.selectionAtPress() != null }
        // A card's run that is neither on this phone nor known to the server.
        talk.actions.openRun(ChatEnvelope.Run("s_gone", "r_gone", "cam"))
        // The wait is for any toast, then its text is checked, so a different toast shown first
        // would fail the assertion.
        run.until(45_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Video unavailable", ShadowToast.getTextOfLatestToast())
    }
    @Test fun aComparisonSentToAChannelShowsAsItsCardThereAndOpens() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        // Saves and sends go under the signed-in principal, which the app reads after the sign-in.
        run.until { run.graph.account.currentAuthenticatedPrincipal(chat.deviceId) != null }
        // Two runs of one session and camera, saved under the titles A and B that the compare
        // screen later shows as A · B.
        val runs = listOf(ComparisonRef.Run("r", "s1", "run1", "c1"), ComparisonRef.Run("r", "s1", "run2", "c1"))
        val saved = run.call {
            run.graph.savedComparisons()!!.save(null, "Two runs", ComparisonDescriptor(runs, listOf(0, 0), 0, listOf("A", "B")), 0)
        }
        // The result's text is the assertion message, so a result that is not Saved shows what it
        // was instead.
        assertTrue(saved.toString(), saved is SavedComparisonResult.Saved)
        val who = run.graph.savedComparisonIdentity()!!
        // The comparison goes to the channel talk has open once the account's state of it is attached.
        run.until { chat.comparisonActions!!.captureComparisonContext(who) != null }
        val notice = AtomicReference<String?>()
        // As the compare screen's Send hands the saved comparison on, once, while the sync still reads the new channel's
        // roster again.
        TalkComparisonGlue().send(chat.comparisonActions, who.accountId to who.epoch, talk.model.value.groups, (saved as SavedComparisonResult.Saved).comparison,
            CoroutineScope(Dispatchers.IO)) { notice.set(it) }
        run.until { notice.get() != null }
        assertTrue(notice.get(), notice.get()!!.startsWith("Sent"))
        run.until { talk.scheduleRefresh(); talk.model.value.rows.any { it.comparison?.title == "Two runs" } }
        // single fails the test if more than one row carries a comparison.
        val id = talk.model.value.rows.single { it.comparison != null }.id
        val token = run.graph.existingMount()!!.namespace.records.value!!.credential
        run.until(45_000) { id in other("GET", "/chat/feed?after=0&wait=0", null, token) }
        // Tapping the card opens the comparison it carries on the compare screen, its runs under the titles it was sent with.
        talk.actions.openComparison(id)
        run.until { "A · B" in run.text() }
    }
    @Test fun markingAllSeenInTalkRecordsTheReadInTheAccountsStateAtTheServer() {
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token).json()["group"]!!.jsonPrimitive.content
        val code = other("POST", "/chat/invite", """{"group":"$group"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
        val hello = ChatEnvelope.Envelope(id = "m_%016x".format(1), group = group, from = bob, epoch = "e1", seq = 1,
            sentAtMs = System.currentTimeMillis(), kind = "text", text = "warm up at five")
        run.call { HttpChat(run.server.url + "/media/v4", { token })
            .pushMessages(0, listOf(ChatPushMessage(hello.id, ChatEnvelope.encode(hello), ChatEnvelope.signEnvelope(key, hello)))) }
        // The sync joins each message it reads from the account's feed to the account's state of the channel.
        val state = chat.accountState!!
        // state.scope stays null until the account's state is attached; the poll goes on until the
        // message is associated with that scope.
        run.until { run.call { state.scope?.let { state.associated(it, hello.id) } } == true }
        val (_, generation) = run.call { chat.store.groupSelection() }!!
        // The message's arrivalSeq in the local store is the position markAllSeen marks through.
        talk.actions.markAllSeen(group, generation, run.call { chat.store.message(hello.id) }!!.arrivalSeq)
        val ann = run.graph.existingMount()!!.namespace.records.value!!.credential
        val account = chat.creationIdentity()!!.accountId
        run.until(45_000) {
            // The account's state for the group and generation must list the message id once the
            // read is recorded.
            hello.id in other("GET", "/chat/state?account=$account&group=$group&generation=$generation&after=0", null, ann)
        }
    }
    @Test fun theNewestHistoryOfAChannelThisAccountNeverOpenedIsFetchedByTheStartsPrefetch() {
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        // The groups are created with requestIds r0 and r1, and the two results are destructured
        // in order as court and gym.
        val (court, gym) = listOf("Court 1", "Gym").mapIndexed { i, name ->
            other("POST", "/chat/groups", """{"name":"$name","requestId":"r$i"}""", token).json()["group"]!!.jsonPrimitive.content
        }
        val codes = listOf(court, gym).map {
            other("POST", "/chat/invite", """{"group":"$it"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        }
        // Before the sign-in is read, this phone joins both channels; the second stays open.
        run.enrolled()
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        // Joins one channel at a time and waits for each to be selected; Gym is joined last and
        // stays open.
        for ((group, code) in listOf(court, gym).zip(codes)) {
            run.call { join(talk, code) }
            run.until { talk.model.value.groups.any { it.id == group && it.selected } }
        }
        // The message goes to Court 1, the channel that is not open.
        val hello = ChatEnvelope.Envelope(id = "m_%016x".format(1), group = court, from = bob, epoch = "e1", seq = 1,
            sentAtMs = System.currentTimeMillis(), kind = "text", text = "warm up at five")
        run.call { HttpChat(run.server.url + "/media/v4", { token })
            .pushMessages(0, listOf(ChatPushMessage(hello.id, ChatEnvelope.encode(hello), ChatEnvelope.signEnvelope(key, hello)))) }
        run.call { run.graph.refreshAccount() }
        // The prefetch runs under the signed-in principal, which the app reads after the sign-in.
        run.until { run.graph.account.currentAuthenticatedPrincipal(chat.deviceId) != null }
        // The store must not hold the message before the prefetch runs, or the final check would
        // prove nothing.
        assertTrue(run.call { chat.store.message(hello.id) } == null)
        // The history step of a start's prefetch, under the gate of the start shown (the launch prefetch runs it
        // after the first frame, at most once in its cooldown).
        val mount = run.graph.existingMount()!!
        // The single foreground token, read under its lock, is the start the prefetch is gated on.
        val shown = synchronized(run.graph.foregroundLock) { run.graph.foregroundTokens.single() }
        // Runs the history step directly for both groups, giving it the HttpChat inside the
        // phone's remote.
        run.call { PrefetchHistoryTask(chat, listOf(court, gym), (chat.remote as PhoneLearningRemote).inner as HttpChat, run.graph, mount,
            run.graph.chatActionPrincipal().accountId, shown, 1L).run() }
        // The message is now stored under Court 1's group, though that channel was never opened.
        assertEquals(court, run.call { chat.store.message(hello.id) }?.groupId)
    }
}
