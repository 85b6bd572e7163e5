package video.pose.app.album.annotation

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import video.pose.app.chat.AndroidTalkFrames
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.DenoisingTalkDecoder
import video.pose.app.chat.MediaTalkTrack
import video.pose.app.chat.TalkOpus
import video.pose.app.chat.TalkPlayer
import video.pose.app.chat.TalkFocus
import video.pose.app.chat.TalkProfile

/**
 * Plays a mark's voice note as talk plays a voice message: the note's file (its Opus head, then each packet after its
 * two-byte length, as [TalkAnnotationAudioRecorder] wrote it) goes to a talk player in chunks of the wide profile.
 * [playing] holds from a play until the note has played out, is dropped or is stopped; the annotation's audio focus is
 * held while it plays, and its loss stops it.
 */
class TalkAnnotationAudioPlayer(private val context: Context) : AnnotationAudioPlayer {
    private val _playing = MutableStateFlow(false)
    override val playing: StateFlow<Boolean> = _playing.asStateFlow()
    private var plays = 0L
    private val focus = object : TalkFocus {
        private val annotation = AndroidAnnotationAudioFocus(context)
        private var lease: AnnotationAudioFocusLease? = null
        override fun request(): Boolean = annotation.request(::stop)?.also { lease = it } != null
        override fun abandon() { lease?.abandon(); lease = null }
    }

    private val talk by lazy {
        TalkPlayer(DenoisingTalkDecoder.production, { MediaTalkTrack(context) }, AndroidTalkFrames(), focus,
            onBacklogRunEnded = { _playing.value = false })
    }

    override fun play(capture: AnnotationAudioCapture) {
        val bytes = capture.file.readBytes()
        val packets = mutableListOf<ByteArray>()
        var at = TalkOpus.OPUS_HEAD_SIZE
        while (at + 2 <= bytes.size) {
            val size = ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)
            if (size <= 0 || at + 2 + size > bytes.size) break
            packets += bytes.copyOfRange(at, at + 2 + size)
            at += 2 + size
        }
        val profile = TalkProfile.WIDE
        val voice = ChatEnvelope.Voice(profile.codec, TalkOpus.SAMPLE_RATE, 1, profile.bitrate, profile.ausPerChunk, capture.preSkipSamples)
        _playing.value = true
        talk.playBacklog(listOf(TalkPlayer.BacklogVoice("annotation-${capture.sha256}-${++plays}", "",
            packets.chunked(profile.ausPerChunk) { it.reduce(ByteArray::plus) }, voice, durationMs = capture.durationMs)))
    }

    override fun stop() {
        talk.stopBacklog()
        _playing.value = false
    }
}
