/*
 * Ends voiceover work when the effect leaves composition. It marks the state disposed, finishes
 * any recording, releases playing audio, and reports finished generations to the lifetime.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.VoiceoverSession

class VoiceoverDisposeEffect(
    private val disposed: MutableState<Boolean>,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val lifetime: VoiceoverLifetime?,
    private val voGen: MutableState<Long?>,
    private val lifeState: State<VoiceoverLifetime.Snapshot>,
    private val voPendingPermission: MutableState<Long?>,
    private val voFetching: MutableState<Long?>,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.value = true
        // The recording is finished before its holder is cleared.
        voRecording.value?.also { it.finish(); voRecording.value = null }
        voPlaying.value?.also {
            // Without a lifetime, the audio is neither detached nor released; only the playing
            // state is cleared.
            lifetime?.let { l ->
                l.detach(it.audio)
                // Detach comes first, then release with the lifetime's releasing value, then done
                // for that play's own generation.
                it.audio.release(l.releasing())
                l.done(it.generation)
            }
            voPlaying.value = null
        }
        // A start still waiting on the permission prompt ends with this generation.
        voGen.value?.also { g ->
            if (lifeState.value.phase == VoiceoverLifetime.Phase.STARTING &&
                voPendingPermission.value == g) {
                lifetime?.done(g)
            }
        }
        // A fetch in progress also closes the current generation. If the permission case above
        // also held, done is called twice for the same generation.
        if (voFetching.value != null) voGen.value?.also { lifetime?.done(it) }
    }
}
