package video.pose.app.album

import java.io.File

/** Remote seam for voiceover pull and mutations. */
interface RunVoiceoversRemote {
  suspend fun pull(after: Long): VoiceoversPage?

  suspend fun one(key: VoiceoverKey): VoiceoverFetch?

  /**
   * Batched: one call carries every create in [ops].
   */
  suspend fun create(ops: List<VoiceoverCreate>): List<VoiceoverResult>?

  suspend fun putPart(key: VoiceoverKey, idx: Int, bytes: ByteArray, sha256: String): VoiceoverPartAnswer?

  /** Fetches the face of [key] into [target]. Default false. */
  suspend fun face(key: VoiceoverKey, target: File, expected: VoiceoverFace): Boolean? = false

  /** Uploads one face part. Default false. */
  suspend fun putFacePart(key: VoiceoverKey, idx: Int, bytes: ByteArray): Boolean? = false

  /**
   * Batched like create, with one remote call for all [keys].
   */
  suspend fun delete(keys: List<VoiceoverKey>): List<VoiceoverResult>?

  /**
   * [maxBytes] bounds the fetch written to [target].
   */
  suspend fun audio(key: VoiceoverKey, target: File, maxBytes: Long): Boolean?
}
