/*
 * Holds ready-made composable slots for People dialogs: button labels typed as RowScope lambdas,
 * and titles and bodies as plain composable lambdas. Each text goes through t with an English and
 * a Chinese string. Remove and Regenerate labels use Pose.recordDot, while Cancel labels use
 * Pose.textSecondary.
 */
package video.pose.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Each lambda is built once as an object field, so callers get the same instance on every
 * recomposition.
 */
internal object PeopleScreenLabels {
  val removeLabel: @Composable RowScope.() -> Unit = {
    Text(text = t("Remove", "移出"), color = Pose.recordDot)
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = t("Cancel", "取消"), color = Pose.textSecondary)
  }

  /**
   * Same text and colour as removeLabel, kept as a separate slot.
   */
  val leaveRemoveLabel: @Composable RowScope.() -> Unit = {
    Text(text = t("Remove", "移出"), color = Pose.recordDot)
  }

  val leaveCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = t("Cancel", "取消"), color = Pose.textSecondary)
  }

  val leaveBody: @Composable () -> Unit = {
    DialogBody(t("All your phones will leave.", "你的所有手机都会离开。"))
  }

  val regenerateLabel: @Composable RowScope.() -> Unit = {
    Text(text = t("Regenerate", "重新生成"), color = Pose.recordDot)
  }

  val regenerateCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = t("Cancel", "取消"), color = Pose.textSecondary)
  }

  val regenerateTitle: @Composable () -> Unit = {
    Text(text = t("Regenerate links?", "重新生成链接？"))
  }

  val regenerateText: @Composable () -> Unit = {
    Text(text =
    t(
      "The old channel and call links, code and QR will stop working. Members who joined stay.",
      "旧的频道链接、通话链接、邀请码和二维码将失效，已加入的成员不受影响。"))
  }
}

/** The body text of a People dialog. */
@Composable
internal fun DialogBody(text: String) {
  // bodyLarge is read from the current MaterialTheme, so the text size follows the theme.
  Text(text, color = Pose.textSecondary, style = MaterialTheme.typography.bodyLarge)
}
