package video.pose.app.ui.talk

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import video.pose.app.speech.SpeechItem
import video.pose.app.speech.SpeechSource
import video.pose.app.speech.SpeechStatus
import video.pose.app.speech.TalkTranslation
import video.pose.app.speech.TalkTranslationStatus
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * The rows eligible for translation. While the area is covered or a recording is in progress → null.
 * Otherwise the ids of the visible rows that have words to translate, in the order of
 * [visibleIndices]; null when there are none.
 *
 * - visibleIndices - indices of the on-screen items; indices outside [rows] are skipped.
 */
fun talkTranslationIds(
  covered: Boolean,
  recording: Boolean,
  rows: List<TalkRow>,
  visibleIndices: List<Int>,
  speech: Map<String, SpeechItem>,
): List<String>? {
  if (covered || recording) return null
  // Indices past the end of rows are dropped, e.g. visible index 5 with 3 rows is ignored.
  val visibleRows = visibleIndices.mapNotNull { rows.getOrNull(it) }
  // An empty result becomes null, so callers get one value for nothing to translate.
  return visibleRows.filter { talkTranslationWords(it, speech) }.map { it.id }.takeIf { it.isNotEmpty() }
}

/**
 * Text rows translate when their text is not blank; voice rows translate once their recognition is
 * ready with non-blank text. Every other kind is not translated.
 */
fun talkTranslationWords(row: TalkRow, speech: Map<String, SpeechItem>): Boolean = when (row.kind) {
  "text" -> row.text?.isNotBlank() == true
  "voice" -> row.speech?.let { speech[it.key] }?.let { it.status == SpeechStatus.READY && it.text?.isNotBlank() == true } == true
  else -> false
}

/**
 * The rendered translation to show, or null when the translation is missing, not ready, or has no
 * text.
 */
fun talkTranslationShown(
  translation: TalkTranslation?,
  selfId: String,
  nameOf: (String) -> String?,
): TalkMentions.Rendered? {
  if (translation?.status != TalkTranslationStatus.READY) return null
  // A null translation has a null status, so this check also excludes it; a ready translation with
  // null text still yields null.
  return TalkMentions.render(translation.text ?: return null, selfId, nameOf)
}

/**
 * The translation line shown under a bubble: a bordered "Translated" label, then the translated
 * text with its mentions styled as pills. Renders nothing when there is no ready translation.
 */
@Composable
fun TalkTranslationLine(translation: TalkTranslation?, modifier: Modifier = Modifier) {
  val env = LocalTalkMentions.current
  // Keyed on selfId and nameOf too, so mentions re-render when either changes; a null result
  // returns before anything is laid out.
  val shown = remember(translation, env.selfId, env.nameOf) {
    talkTranslationShown(translation, env.selfId, env.nameOf)
  } ?: return
  val colors = Pose.colors
  // Keyed on colors so pill styles follow the theme.
  val body = remember(shown, colors) {
    buildAnnotatedString {
      append(shown.text)
      // Pill offsets index into shown.text, the same string appended above.
      for (p in shown.pills) addStyle(TalkMentions.pillStyle(p.me, colors), p.start, p.end)
    }
  }
  Row(
    modifier = modifier
      .padding(horizontal = 4.dp, vertical = 2.dp)
      .semantics(mergeDescendants = true) {
        contentDescription = t("Translation: ", "翻译：") + shown.text
      },
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // The label clears its own semantics so the merged row description reads the prefix once; the
    // top padding sits outside the border and the horizontal padding inside it.
    Text(
      t("Translated", "译"),
      modifier = Modifier.clearAndSetSemantics {}
        .padding(top = 2.dp)
        .border(1.dp, Pose.divider, RoundedCornerShape(4.dp))
        .padding(horizontal = 4.dp),
      color = Pose.textSecondary,
      style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.width(6.dp))
    Text(
      body,
      color = Pose.textSecondary,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
