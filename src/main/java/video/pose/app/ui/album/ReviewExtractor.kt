/*
 * Wraps a media3 Extractor so video tracks report formats carrying the given identity as id;
 * reading, seeking and other tracks pass straight to the wrapped extractor.
 */
package video.pose.app.ui.album

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.TrackOutput

/**
 * 映像トラックの Format の ID だけを identity に差し替え、それ以外は元の Extractor に委譲する。
 */
class ReviewExtractor(
  private val original: Extractor,
  private val identity: String,
) : Extractor by original {
  /**
   * Overridden so the wrapped extractor receives the intercepting output instead of the caller's.
   */
  override fun init(output: ExtractorOutput) {
    original.init(object : ExtractorOutput by output {
      override fun track(id: Int, type: Int) = output.track(id, type).let { target ->
        if (type != C.TRACK_TYPE_VIDEO) target
        else object : TrackOutput by target {
          override fun format(format: Format) {
            // buildUpon keeps every other Format field.
            target.format(format.buildUpon().setId(identity).build())
          }
        }
      }
    })
  }
}
