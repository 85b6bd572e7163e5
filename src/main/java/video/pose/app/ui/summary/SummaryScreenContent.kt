/*
 * Holds the fixed pieces of the summary screen's UI as composable lambdas in one object: button
 * labels, short notes, progress indicators, a placeholder and a dialog title. Because each is a
 * property of an object, each lambda is built once when the object is first used, and every caller
 * gets that same instance. Each visible string passes an English and a Chinese variant to t
 * together. Labels take a RowScope receiver so they fit Button-style content slots.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

object SummaryScreenContent {

    /**
     * Delete and undo labels set their own text color from Pose. The other labels leave color to
     * the content color that the enclosing button provides.
     */
    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(
                "Delete",
                "删除",
            ),
            color = Pose.recordDot,
        )
    }

    /**
     * Notes pass their string to Note rather than Text, so the styling of these messages comes
     * from Note.
     */
    internal val tooLittleNote: @Composable () -> Unit = {
        Note(
            t(
                "Too little on this day",
                "这天内容太少",
            ),
        )
    }

    internal val undoButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(
                "Undo",
                "撤销",
            ),
            color = Pose.primaryTint,
        )
    }

    /**
     * Both spinners here are indeterminate because no progress value is passed.
     */
    internal val generatingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(
            color = Pose.primary,
        )
    }

    internal val generatedLaterNote: @Composable () -> Unit = {
        Note(
            t(
                "Will be generated later",
                "稍后自动生成",
            ),
        )
    }

    internal val summariesOffNote: @Composable () -> Unit = {
        Note(
            t(
                "Summaries are off on this server",
                "此服务器未开启总结",
            ),
        )
    }

    internal val updateButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(
                "Update",
                "更新",
            ),
        )
    }

    internal val secondRetryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(
                "Retry",
                "重试",
            ),
        )
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(
                "Cancel",
                "取消",
            ),
        )
    }

    internal val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(
            color = Pose.primary,
        )
    }

    /**
     * Emits an icon, a 12 dp spacer and a text with no layout of its own, so they stack only
     * inside a Column-like parent. The spacer sets only a height, which separates the items
     * vertically there. The icon's null contentDescription leaves the text as the only element
     * that accessibility services read.
     */
    internal val noChannelPlaceholder: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Summarize,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Pose.textSecondary,
        )
        Spacer(
            modifier = Modifier.height(12.dp),
        )
        Text(
            text = t(
                "Join or create a channel to see summaries",
                "加入或新建频道后即可查看总结",
            ),
            color = Pose.textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(
                "Retry",
                "重试",
            ),
        )
    }

    internal val summarizeNowButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(
                "Summarize now",
                "立即生成",
            ),
        )
    }

    /**
     * Plain text rather than a Note, tinted with the secondary text color.
     */
    internal val connectingText: @Composable () -> Unit = {
        Text(
            text = t(
                "Connecting…",
                "正在连接…",
            ),
            color = Pose.textSecondary,
        )
    }

    /**
     * Takes no RowScope receiver because dialog title slots are plain composable lambdas.
     */
    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text(
            text = t(
                "Delete this day’s summary?",
                "删除这一天的总结？",
            ),
        )
    }
}
