/*
 * Holds one review mark's serializable record: a text revision, audio metadata (size, SHA-256
 * text, part count, duration, pre-skip samples, stem, state) and optional edit and media fields.
 */
package video.pose.app.backup

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Because of EncodeDefault NEVER, the optional fields are omitted from encoded output while they
 * still hold their null or 0 defaults. autoAppended follows the format's own default-encoding
 * setting. The opt-in is needed because EncodeDefault is experimental API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ReviewMarkAnnotation(
  val textRevision: Long,
  val audioBytes: Long,
  val audioSha256: String,
  val audioParts: Int,
  val audioDurationMs: Long,
  val audioPreSkipSamples: Int,
  val audioStem: String,
  val audioState: String,
  val autoAppended: Boolean = false,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val editText: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val editBaseRevision: Long = 0L,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val editId: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val editError: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val audioMediaRef: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val audioAvailability: String? = null,
)
