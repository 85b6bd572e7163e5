package video.pose.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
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
import org.robolectric.shadows.ShadowToast
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatPushMessage
import video.pose.app.chat.HttpChat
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

        fun push(envelope: ChatEnvelope.Envelope) {
            run.call { chat.pushMessages(0, listOf(ChatPushMessage(envelope.id, ChatEnvelope.encode(envelope), ChatEnvelope.signEnvelope(key, envelope)))) }
        }

        /** Cleo's picture in [group]: its blob, then its message. */
        fun shows(group: String) {
            val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                .toByteArray()
            val blob = ChatEnvelope.Blob("b_%016x".format(seq + 1), bytes.size.toLong(), "image/png", ChatEnvelope.sha256Hex(bytes), 64, 48)
            run.call { chat.putBlob(blob.id, blob.mime, blob.sha256, bytes) }
            push(envelope(group, "picture").copy(blob = blob))
        }

        /** Cleo's voice message in [group]: its envelope, one chunk of one access unit and its signed end. */
        fun speaks(group: String) {
            val envelope = envelope(group, "voice").copy(voice = ChatEnvelope.Voice("opus", 48_000, 1, 16_000, 15, 312))
            push(envelope)
            val bytes = byteArrayOf(0, 3, 0xf8.toByte(), 0xff.toByte(), 0xfe.toByte())
            run.call { chat.putChunk(envelope.id, 0, bytes, 1, ChatEnvelope.signChunk(key, group, envelope.id, id, 0, 1, bytes), 0) }
            val end = ChatEnvelope.End(1, envelope.id, group, id, 1, 1, 20, "complete", listOf(ChatEnvelope.sha256Hex(bytes)))
            run.call { chat.putEnd(envelope.id, ChatEnvelope.encodeEnd(end), ChatEnvelope.signEnd(key, end)) }
        }

        fun feed(): String = run.send("GET", "/media/v4/chat/feed?after=0&wait=0", token).replace("\\\"", "\"")
    }

    /** The phone's MediaStore, as far as a save uses it: each inserted row's values and the bytes written to it. */
    class MediaShelf : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${rows.size + 1}").also { rows[it] = ContentValues(values) }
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
        step { name in run.text() }
        run.click("Chat")
        step { name in run.text() }
    }

    /** As [AppRun.turning], laying the screen out as a frame would (the conversation composes its rows as they are laid out). */
    private fun step(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()}" }
            Snapshot.sendApplyNotifications()
            run.turnDue()
            run.roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        }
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

    @Test fun aVoiceMessageSavedFromItsMenuIsWrittenToDownloads() {
        Robolectric.setupContentProvider(MediaShelf::class.java, "media")
        val cleo = Cleo()
        val (group, code) = cleo.channel("Court 1")
        inCleosChannel(code, "Court 1")
        cleo.speaks(group)
        step { "[Voice]" in described() && run.text().any { it.startsWith("0:") } }
        menu("[Voice]", "Save")
        step { ShadowToast.getTextOfLatestToast() == "Saved" }
        val (uri, values) = MediaShelf.rows.entries.single()
        check(values.getAsString("relative_path") == "Download" && values.getAsString("_display_name").endsWith(".ogg"))
        check(String(MediaShelf.file(uri).readBytes().copyOfRange(0, 4)) == "OggS")
    }
}
