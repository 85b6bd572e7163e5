package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// Editor for a mark's text and voice note.
@Composable
fun MarkComposer(draft: MarkDraft, enabled: Boolean, onText: (String) -> Unit,
    onDone: KeyboardActionScope.() -> Unit,
    voice: MarkVoiceDraft = MarkVoiceDraft(),
    onVoiceRecord: (() -> Unit)? = null, onVoiceStop: (() -> Unit)? = null,
    onVoicePlay: (() -> Unit)? = null, onVoiceDiscard: (() -> Unit)? = null,
    voiceBlocked: Boolean = false, onVoiceBlocked: () -> Unit = {},
    textLimit: MarkTextLimit = MarkTextLimit.Legacy) {
  Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
    val recording = voice.state == MarkVoiceUi.RECORDING
    // A sealed voice note shows as a play capsule with its length and an optional remove button.
    if (voice.state == MarkVoiceUi.SEALED) Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // Playback is tappable only when the field is enabled, the note is playable and a play
      // callback exists.
      Box(modifier = Modifier.size(48.dp)
          .clickable(enabled = enabled && voice.playable && onVoicePlay != null, role = Role.Button) { onVoicePlay?.invoke() }
          .semantics(mergeDescendants = false) { contentDescription = if (voice.playing) t("Stop voice note", "停止语音评论") else t("Play voice note", "播放语音评论") },
          contentAlignment = Alignment.Center) {
        // The icon has no description of its own because the enclosing box's semantics carries it.
        Icon(if (voice.playing) Icons.Rounded.Stop else Icons.AutoMirrored.Rounded.VolumeUp, null, modifier = Modifier.size(24.dp), tint = Pose.primary)
      }
      // A null length shows as zero. Seconds are scaled to milliseconds for markVoiceLength.
      Text(text = markVoiceLength((voice.seconds ?: 0) * 1_000L), color = Pose.textPrimary, style = MaterialTheme.typography.labelLarge,
          modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = t("Voice note", "语音评论") })
      // The remove button appears only when a discard callback is supplied.
      if (onVoiceDiscard != null) Box(modifier = Modifier.size(48.dp)
          .clickable(enabled = enabled, role = Role.Button) { onVoiceDiscard() }
          .semantics(mergeDescendants = false) { contentDescription = t("Remove voice note", "移除语音评论") },
          contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Close, null, modifier = Modifier.size(20.dp), tint = Pose.textSecondary)
      }
    }
    // SEALED is drawn above. IDLE and RECORDING add no status row here.
    when (voice.state) {
      MarkVoiceUi.SEALING -> Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
          horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text = t("Saving audio…", "正在保存录音…"), color = Pose.textSecondary,
            style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 12.dp))
      }
      MarkVoiceUi.FAILED -> Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
          horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text = t("Recording failed", "录音失败"), color = Pose.textSecondary,
            style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 12.dp))
      }
      else -> {}
    }
    // This is kept across recompositions and handed to handleTextChange with the limit. The
    // warning below reads it back through isOverLimit.
    val overLimit = remember { mutableStateOf(false) }
    // FAILED counts as available so a failed recording can be retried. This also sets the mic
    // tint.
    val recordAvailable = enabled && (voice.state == MarkVoiceUi.IDLE || voice.state == MarkVoiceUi.FAILED) && !voiceBlocked
    // The button stays tappable while recording so Stop is always reachable, and only SEALING
    // disables it. voiceBlocked is left out on purpose so a tap can still reach onVoiceBlocked.
    val recordEnabled = enabled && (recording || voice.state != MarkVoiceUi.SEALING)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
      if (onVoiceRecord != null) Box(modifier = Modifier.size(56.dp).clickable(enabled = recordEnabled, role = Role.Button) {
        // Order matters: a running recording is stopped first, then a block is reported, and a new
        // recording starts only from IDLE or FAILED. In other states the tap does nothing.
        if (recording) onVoiceStop?.invoke() else if (voiceBlocked) onVoiceBlocked() else if (recordAvailable) onVoiceRecord()
      }.semantics(mergeDescendants = false) {
        contentDescription = if (recording) t("Stop", "停止") else t("Record", "录音")
      }, contentAlignment = Alignment.Center) {
        if (recording) Box(modifier = Modifier.size(36.dp).background(Pose.recordDot, CircleShape), contentAlignment = Alignment.Center) {
          Icon(Icons.Rounded.Stop, null, modifier = Modifier.size(20.dp), tint = Pose.onRecord)
        } else Icon(Icons.Rounded.Mic, null, modifier = Modifier.size(24.dp),
            tint = if (recordAvailable) Pose.textSecondary else Pose.textDisabled)
      }
      Box(modifier = Modifier.weight(1f).heightIn(min = 56.dp),
          contentAlignment = Alignment.TopStart) {
        BasicTextField(value = draft.text, onValueChange = { handleTextChange(textLimit, onText, overLimit, it) },
          enabled = enabled,
          textStyle = MaterialTheme.typography.bodyLarge.copy(color = Pose.textPrimary),
          cursorBrush = SolidColor(Pose.textPrimary),
          keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences,
              imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(onDone = onDone),
          maxLines = 6,
          modifier = Modifier.fillMaxWidth()
              .background(Pose.sunken, RoundedCornerShape(12.dp))
              .border(1.5.dp, Pose.outline, RoundedCornerShape(12.dp))
              .padding(horizontal = 12.dp, vertical = 16.dp),
          decorationBox = { inner ->
            // BasicTextField has no placeholder slot, so draw one (and the live timer) in the
            // decoration box.
            Box(contentAlignment = Alignment.TopStart) {
              // With no text, the timer takes the placeholder's place at full size. Otherwise a
              // small timer is pinned top-end and lifted 12dp into the 16dp top padding to clear
              // the text.
              if (draft.text.isEmpty()) {
                if (recording) {
                  Text(text = "● " + markVoiceElapsed(voice.elapsedMs), color = Pose.recordDot,
                      style = MaterialTheme.typography.bodyLarge)
                } else Text(text = t("Add a description", "添加说明"), color = Pose.textSecondary,
                    style = MaterialTheme.typography.bodyLarge)
              } else if (recording) Text(text = "● " + markVoiceElapsed(voice.elapsedMs),
                  color = Pose.recordDot, style = MaterialTheme.typography.labelSmall,
                  modifier = Modifier.align(Alignment.TopEnd).offset(y = (-12).dp))
              // The field is drawn last so typed text sits above the placeholder layer.
              inner()
            }
          })
      }
    }
    if (isOverLimit(overLimit)) Text(text = when (textLimit) {
          MarkTextLimit.Legacy -> t("This text is over the limit — shorten it to save.", "文本超过上限，请缩短后再保存。")
          // The 64 KiB in this message matches the 65536 B shown by the counter.
          MarkTextLimit.Annotation -> t("This text is over the 64 KiB limit — shorten it to save.", "文本超过 64 KiB 上限，请缩短后再保存。")
        }, color = Pose.recordDot, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp, start = 12.dp))
    when (textLimit) {
      MarkTextLimit.Legacy -> {
        // Legacy counts UTF-16 chars via String.length, so a character outside the BMP counts as
        // 2.
        if (draft.text.length >= 1_900) {
          Text(markTextCounter(draft.text.length), color = Pose.textSecondary,
              style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp, start = 12.dp))
        }
      }
      MarkTextLimit.Annotation -> {
        // The limit counts UTF-8 bytes, not characters. For example, "添加" is 2 chars but 6 bytes.
        val bytes = draft.text.toByteArray(Charsets.UTF_8).size
        // 58_982 is 90% of 65_536 (65_536 × 0.9 = 58_982.4), so the byte counter appears only near
        // the cap.
        if (bytes >= 58_982) {
          Text("$bytes / 65536 B", color = Pose.textSecondary,
              style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp, start = 12.dp))
        }
      }
    }
  }
}
