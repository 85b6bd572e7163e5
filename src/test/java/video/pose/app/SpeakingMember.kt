package video.pose.app

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatPushMessage
import video.pose.app.chat.HttpChat
import video.pose.app.chat.TalkOpus
import video.pose.app.chat.join
import video.pose.core.crypto.Crypto

/**
 * Another member's phone (Cleo's) over the replacement server: the channel she makes, which this phone joins, or one she
 * joins by its code, and a voice she sends live into it, signed as her phone's talk signs it. This phone plays it with the
 * host's stand-in Opus decoder ([opusDecoder]) on an [AudioTrackShortsShadow] track.
 */
internal class SpeakingMember(private val run: AppRun) {
    val id = "dev_" + "c3".repeat(16)
    private val key = Crypto.generateP256KeyPair()
    private val token = post("/devices", """{"owner":"$id","publicKeySpki":"${java.util.Base64.getEncoder().encodeToString(key.publicSpki)}"}""", null)
        .jsonObject["token"]!!.jsonPrimitive.content
    private val chat = HttpChat(run.server.url + "/media/v4", { token })
    private var seq = 0L

    private fun post(path: String, body: String, token: String?) =
        Json.parseToJsonElement(run.send("POST", "/media/v4$path", token, body.encodeToByteArray()))

    /** Her channel "Court 1", which this phone joins by its invite code and opens in Talk; answers its id. */
    fun channelJoinedHere(): String {
        val group = post("/chat/groups", """{"name":"Court 1","requestId":"rc1"}""", token).jsonObject["group"]!!.jsonPrimitive.content
        val code = post("/chat/invite", """{"group":"$group"}""", token).jsonObject["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
        return group
    }

    /** She joins the channel of invite [code]. */
    fun joins(code: String) {
        post("/chat/join", """{"code":"$code"}""", token)
    }

    /** A voice she sends live into [group] as she speaks (off the main looper, which a screen may keep drawing): [chunks] chunks of 15 access units (0.3 s each), then its end. */
    fun speaks(group: String, chunks: Int) {
        val envelope = ChatEnvelope.Envelope(id = "m_%016x".format(++seq), group = group, from = id, epoch = "e1", seq = seq,
            sentAtMs = System.currentTimeMillis(), kind = "voice", voice = ChatEnvelope.Voice("opus", 48_000, 1, 16_000, 15, 312))
        val live = 10_000L
        runBlocking { chat.pushMessages(live, listOf(ChatPushMessage(envelope.id, ChatEnvelope.encode(envelope), ChatEnvelope.signEnvelope(key, envelope)))) }
        val bytes = ByteArray(5 * 15) { i -> byteArrayOf(0, 3, 0xf8.toByte(), 0xff.toByte(), 0xfe.toByte())[i % 5] }
        for (idx in 0 until chunks) {
            runBlocking { chat.putChunk(envelope.id, idx, bytes, 15, ChatEnvelope.signChunk(key, group, envelope.id, id, idx, 15, bytes), live) }
        }
        val end = ChatEnvelope.End(1, envelope.id, group, id, chunks, chunks * 15, 300L * chunks, "complete", List(chunks) { ChatEnvelope.sha256Hex(bytes) })
        runBlocking { chat.putEnd(envelope.id, ChatEnvelope.encodeEnd(end), ChatEnvelope.signEnd(key, end)) }
    }

    companion object {
        /** The host has no Opus decoder: its stand-in hands 20 ms of silence for each packet. */
        fun opusDecoder() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(64, 1_920) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(1_920))
        })

        /**
         * The host has no Opus codecs: the encoder hands on one 20 ms packet (OpusHead's pre-skip 312) for each buffer of the
         * microphone's PCM, the decoder 20 ms of silence for each packet; the microphone hands silence at its pace.
         */
        fun opusCodecs() {
            val opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 1)
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.opus.encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(opus).setIsEncoder(true).build()).build())
            ShadowMediaCodec.addEncoder("host.opus.encoder", ShadowMediaCodec.CodecConfig(8_192, 64, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    input.position(input.limit())
                    output.put(byteArrayOf(0x08, 0x11))
                }
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(TalkOpus.opusHead(312)))
                }
            }))
            opusDecoder()
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(size / 96L) }
            })
        }
    }
}
