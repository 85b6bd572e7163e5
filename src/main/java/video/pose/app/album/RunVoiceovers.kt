package video.pose.app.album

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.speech.SpeechPrincipal

/** Per-run voiceover layer API. */
interface RunVoiceovers {
  /** Voiceovers per run key. */
  val voiceovers: StateFlow<Map<RunKey, List<RunVoiceover>>>

  /**
   * Creates a draft and returns its key plus the segment id. [id] defaults
   * to a fresh random UUID.
   */
  suspend fun createDraft(
    run: RunKey,
    cameraId: String,
    seed: VoiceoverEvent.At,
    id: String = UUID.randomUUID().toString(),
  ): Pair<VoiceoverKey, String>

  /**
   * Threaded variant. The default rejects threaded creates with
   * [IllegalStateException] and delegates the rest to [createDraft].
   */
  suspend fun createDraft(
    run: RunKey,
    cameraId: String,
    seed: VoiceoverEvent.At,
    id: String,
    threaded: Boolean,
  ): Pair<VoiceoverKey, String> {
    // The threaded check runs first, so a threaded create never reaches the four-argument overload
    // and nothing is drafted.
    if (threaded) throw IllegalStateException("threaded takes unavailable")
    // Non-threaded creates pass the caller's id through unchanged, so the random UUID default does
    // not apply on this path.
    return createDraft(run, cameraId, seed, id)
  }

  /** Handle to close once the next threaded draft is created. Default null. */
  fun holdNextThreadedDraft(): AutoCloseable? = null

  /**
   * Defaults to null, so implementations without face support report no face file.
   */
  suspend fun faceMedia(key: VoiceoverKey): java.io.File? = null

  suspend fun media(key: VoiceoverKey): VoiceoverMedia?

  suspend fun remove(key: VoiceoverKey)

  /** Abandons an unsent threaded draft. Default false. */
  suspend fun discardUnsentThreaded(key: VoiceoverKey): Boolean = false

  /** Retries refused uploads for [expected]. Default false. */
  suspend fun retryRefused(key: VoiceoverKey, expected: SpeechPrincipal): Boolean = false

  /** Clears all voiceovers of [run]. */
  suspend fun clear(run: RunKey)
}
