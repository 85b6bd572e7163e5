/*
 * Supplies a RunVoiceovers with nothing in it: the flow always holds an empty map, createDraft
 * always throws, media yields null, and remove and clear do nothing.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Empty [RunVoiceovers]: holds no voice-overs and refuses to create drafts. */
object EmptyRunVoiceovers : RunVoiceovers {
    override val voiceovers: StateFlow<Map<RunKey, List<RunVoiceover>>> = MutableStateFlow(emptyMap())

    /**
     * error throws IllegalStateException, so no key and string pair is ever produced.
     */
    override suspend fun createDraft(
        run: RunKey,
        cameraId: String,
        seed: VoiceoverEvent.At,
        id: String,
    ): Pair<VoiceoverKey, String> = error("no voice-overs here")

    override suspend fun media(key: VoiceoverKey): VoiceoverMedia? = null

    override suspend fun remove(key: VoiceoverKey) = Unit

    override suspend fun clear(run: RunKey) = Unit
}
