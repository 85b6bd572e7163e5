/*
 * Shows a short toast for each save result, passing t an English and a Chinese wording for success
 * or failure.
 */
package video.pose.app.ui.talk

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.ui.t

internal class TalkSaveToastCollector(
  private val toastContext: Context,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    Toast
      .makeText(
        toastContext,
        if (value) {
          t("Saved", "已保存")
        } else {
          t("Could not save", "未能保存")
        },
        Toast.LENGTH_SHORT,
      ).show()
  }
}
