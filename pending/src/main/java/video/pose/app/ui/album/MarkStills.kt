package video.pose.app.ui.album
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.HorizontalRule
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import video.pose.app.album.ClipReviewMark
import video.pose.app.album.MarkAudio
import video.pose.app.album.MarkDrawing
import video.pose.app.album.MarkDrawing.Shape
import video.pose.app.album.RunMark
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.Caption
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** What a realtime live-caption word mark has beyond the shared text. */
class WordMarkDetail(val confidence: Float?)

/**
 * What a realtime gesture mark has beyond the caption: the labels that mapped
 * to it and the model's own confidence in the top one.
 */
class GestureMarkInfo(val labels: List<String>, val confidencePercent: Int)

/** A still to annotate: its decoded bitmap plus the marks already on it. */
class MarkedPhoto(val bitmap: Bitmap, val marks: List<MarkPin>)

/**
 * A mark's voice source: recorded annotation audio, or a stored word-level
 * span replayed at the mark.
 */
class MarkAudio(
  val data: ByteArray,
  val toneMs: Int?,
  val spanStartMs: Int?,
  val spanEndMs: Int?,
) {
  /**
   * Both bounds must be set to count as a word span; with only one set, the recorded bytes are
   * played instead.
   */
  val isWordSpan: Boolean get() = spanStartMs != null && spanEndMs != null
}

/**
 * A mark on a still: its media path, its text, an optional voice source to
 * play, and optional word or gesture details.
 */
class MarkPin(
  val netPath: String,
  val text: String,
  val audio: MarkAudio? = null,
  val word: WordMarkDetail? = null,
  val gesture: GestureMarkInfo? = null,
)

/** What a word-mark bubble offers: a retake when one is possible, and delete. */
class WordMarkActions(
  val onRetake: () -> Unit,
  val retakable: Boolean,
  val onDelete: () -> Unit,
)

/**
 * Play a mark's audio source: a recorded annotation replays its stored bytes;
 * a word span replays its stored span of the save.
 */
internal fun playMarkBubbleAudio(
  context: Context,
  save: Long,
  pin: MarkPin,
  onError: () -> Unit,
): AnnotationAudioPlayer.Handle? {
  /**
   * Without an audio source nothing plays and no handle is returned.
   */
  val audio = pin.audio ?: return null
  /**
   * isWordSpan has just checked both bounds non-null, which the !! below relies on.
   */
  if (audio.isWordSpan) {
    return AnnotationAudioPlayer.playSpan(
      context = context,
      save = save,
      spanStartMs = audio.spanStartMs!!,
      spanEndMs = audio.spanEndMs!!,
      offsetMs = audio.toneMs ?: 0,
      scene = "v5_word_replay",
      onError = onError,
    )
  }
  /**
   * A missing toneMs starts playback at offset 0.
   */
  return AnnotationAudioPlayer.play(
    context = context,
    bytes = audio.data,
    offsetMs = audio.toneMs ?: 0,
    scene = "v5_mark_audio",
    onError = onError,
  )
}

/** The play button's label: "stop" while playing, otherwise the spoken length. */
internal fun markPlayLabel(playing: Boolean, lengthLabel: String): String =
  if (playing) {
    t("Stop pronunciation", "\u505c\u6b62\u64ad\u653e")
  } else {
    // The length label follows after one space, as "Pronunciation " plus lengthLabel.
    t("Pronunciation", "\u53d1\u97f3") + " " + lengthLabel
  }

/** Re-transcribe label for the known, busy and no-word states. */
internal fun reTranscribeLabel(hasWord: Boolean, busy: Boolean): String =
  when {
    // Busy wins over hasWord, so a running request always shows the asking label.
    busy ->
      t(
        "Asking ${Channel.App.assistantName}\u2026",
        "\u6b63\u5728\u8bf7 ${Channel.App.assistantName} \u5199\u2026",
      )
    hasWord -> t("Re-transcribe", "\u91cd\u65b0\u8bc6\u522b")
    else -> t("Transcribe", "\u8f6c\u5199")
  }

/** 60 s at 16 kHz PCM16 mono. */
internal const val MAX_ANNOTATION_AUDIO_BYTES = 16_000 * 2 * 60

/** Where a toggled mark's time should land relative to the gif's frames. */
internal enum class MarkLand { KEEP, PREV, NEXT }

/** Clamp to >= 0 and offer adjacent frames when the clamp moved the value. */
internal fun landingFor(
  comfort: ComfortOffsets,
): Pair<Int, MarkLand> {
  // The clamp only moves a negative toSet, so the adjacent-frame search below runs only with
  // coerced equal to 0.
  val coerced = comfort.toSet.coerceAtLeast(0)
  var snapped = coerced
  var landing = MarkLand.KEEP
  // PREV is tried before NEXT; if neither neighbour is in update, the clamped value stays with
  // KEEP.
  if (coerced != comfort.toSet) {
    if (coerced - 1 in comfort.update) {
      snapped = coerced - 1
      landing = MarkLand.PREV
    } else if (coerced + 1 in comfort.update) {
      snapped = coerced + 1
      landing = MarkLand.NEXT
    }
  }
  // Example: toSet -40 with 1 in update gives (1, NEXT); toSet -40 with neither 0's neighbour
  // present gives (0, KEEP); toSet 12 always gives (12, KEEP).
  return snapped to landing
}

/** A still marker tap that keeps the current selection when it survives. */
internal fun reselect(
  tapped: AlbumPick.StillMark,
  update: List<AlbumPick.StillMark>,
  selected: AlbumPick.StillMark?,
): AlbumPick.StillMark =
  update.firstOrNull {
    // The selection survives only when update still has the same entry path and mark uid;
    // otherwise the tapped mark's uid wins, then the first item. An empty update makes first()
    // throw NoSuchElementException.
    it.entryPath == selected?.entryPath && it.mark.uid == selected?.mark?.uid
  } ?: update.firstOrNull { it.mark.uid == tapped.mark.uid } ?: update.first()

/** Minutes and zero-padded seconds for the timeline's position markers. */
internal fun formatClock(ms: Int): String {
  // Negative input shows as 0:00, and minutes never roll into hours: 125999 ms gives "2:05",
  // 3600000 ms gives "60:00".
  val totalSeconds = ms.coerceAtLeast(0) / 1000
  return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}

private const val LONG_PRESS_MS = 500L
private const val LANE_SETTLE_MS = 60L

/** Comfort-frame rail colors. */
private val AmberInk = Color(0xFFF9A825)
private val AmberFill = Color(0xFFFFF0B3)
private val OrangeInk = Color(0xFFEF6C00)
private val OrangeFill = Color(0xFFFFE0B2)

/** Which landmark a comfort toggle scrolls to. */
internal enum class CenterTarget { PIN, ARRIVAL, SELF }

/** Target frame for a click flash; cleared a beat later. */
internal val HighlightFrameState = mutableStateOf<Int?>(null)

/** The open album sheet, if any (one slot). */
internal val AlbumSheetState = mutableStateOf<AlbumSheet?>(null)

/** Board control strip tones. */
private val OkTone = Color(0xFF81C784) // saved
private val DirtyTone = Color(0xFF00838F) // unsaved edits

/**
 * As a data class holding function fields, its equality compares those functions by reference.
 */
internal data class AlbumSheet(
  val items: List<AlbumPick>,
  val startIndex: Int,
  val forPicker: Boolean,
  val isPicked: (AlbumPick) -> Boolean,
  val moves: Boolean,
  val onPick: (AlbumPick) -> Unit,
  val onMove: (AlbumPick, Int) -> Unit,
  val anchor: Any?,
  val onDismiss: () -> Unit,
  val onCloseEdit: () -> Unit,
  val onWatch: (AlbumPick) -> Unit,
  val isStill: (AlbumPick) -> Boolean,
  val onEditSaved: () -> Unit,
  /** Open the intrinsic-detail picker (one roster item's descriptions). */
  val onOpenIntrinsicDetails: (AlbumPick.Direction) -> Unit = {},
  /** The marks-records strip's dismiss. */
  val onCloseMarks: () -> Unit = {},
)
