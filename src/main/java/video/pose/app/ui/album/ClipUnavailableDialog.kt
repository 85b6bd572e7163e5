package video.pose.app.ui.album

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import video.pose.app.R
import video.pose.app.album.Clip
import video.pose.app.album.Copy
import video.pose.app.ui.t

/**
 * User-facing words for each reason a clip angle is unavailable,
 * in English and Chinese (see [t]).
 */
fun unavailableCopyText(why: Copy.Why): String = when (why) {
  // There is no else branch, so every Why value needs its own case here.
  Copy.Why.NO_ACCESS -> t("You don\u2019t have access.", "你没有权限查看。")
  Copy.Why.NETWORK -> t("Can\u2019t reach the server.", "无法连接服务器。")
  Copy.Why.WAITING_FOR_SOURCE ->
    t("Can\u2019t reach the server or Camera. It continues on its own.", "无法连接服务器或相机，将自动继续。")
  Copy.Why.PROCESSING -> t("Still processing. It appears here when ready.", "处理中，完成后自动可用。")
  Copy.Why.NOT_UPLOADED -> t("Camera offline. Not uploaded yet.", "相机离线，录像还没上传。")
  Copy.Why.NOT_PAIRED -> t("Camera not paired. Pair it again to check.", "相机未配对。重新配对后再检查。")
  Copy.Why.REFUSED -> t("Can\u2019t be loaded right now.", "暂时无法获取。")
  // DAMAGED shows the same words as WAITING_FOR_SOURCE, and copyWaits and transientReason group
  // the two together too. The recursion ends after one step, because that branch returns plain
  // text.
  Copy.Why.DAMAGED -> unavailableCopyText(Copy.Why.WAITING_FOR_SOURCE)
  // These two share their words but not their retry: NOT_RECORDED gets no retry button, while
  // NO_VIDEO does.
  Copy.Why.NOT_RECORDED,
  Copy.Why.NO_VIDEO -> t("Nothing was recorded.", "没有录到画面。")
  Copy.Why.NO_SPACE -> t("Not enough space on this phone.", "本机空间不足。")
  Copy.Why.TIMING_NOT_VERIFIED ->
    t("Timing couldn\u2019t be verified, so it can\u2019t be replayed.", "时间无法验证，不能回放。")
}

// Whether the dialog offers a retry button for this reason.
fun retryable(why: Copy.Why): Boolean = why !in setOf(
  Copy.Why.NOT_PAIRED, Copy.Why.WAITING_FOR_SOURCE, Copy.Why.PROCESSING,
  Copy.Why.NOT_RECORDED, Copy.Why.NO_ACCESS, Copy.Why.DAMAGED)

// Reasons under which the copy is still waiting for its source.
fun copyWaits(why: Copy.Why): Boolean =
  why == Copy.Why.WAITING_FOR_SOURCE || why == Copy.Why.DAMAGED

// Reasons that may clear up on their own.
fun transientReason(why: Copy.Why): Boolean = why in setOf(
  Copy.Why.NETWORK, Copy.Why.WAITING_FOR_SOURCE, Copy.Why.PROCESSING,
  Copy.Why.NOT_UPLOADED, Copy.Why.DAMAGED)

/** Lists each unavailable angle of [clip] with its reason and, where possible, a retry. */
@Composable
fun ClipUnavailableDialog(
  clip: Clip,
  onDismiss: () -> Unit,
  onRetry: (cameraId: String) -> Unit,
) {
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        onClick = onDismiss,
        modifier = Modifier.heightIn(min = 56.dp),
      ) { Text(stringResource(R.string.processing_done)) }
    },
    title = { Text(clip.title) },
    text = {
      // Long lists scroll rather than run past the screen.
      Column(Modifier.verticalScroll(rememberScrollState())) {
        for (angle in clip.angles) {
          // Angles whose copy is not Unavailable are skipped. If none is unavailable, the dialog
          // shows only the title and the button.
          val u = angle.copy as? Copy.Unavailable ?: continue
          Column(Modifier.padding(bottom = 8.dp)) {
            Text(angle.cameraName)
            Text(unavailableCopyText(u.why))
            if (retryable(u.why)) {
              // Retry is keyed by cameraId, not by the displayed cameraName.
              TextButton(
                onClick = { onRetry(angle.cameraId) },
                modifier = Modifier.heightIn(min = 56.dp),
              ) { Text(stringResource(R.string.processing_retry)) }
            }
          }
        }
      }
    },
  )
}
