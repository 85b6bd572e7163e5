/*
 * Holds reusable composable lambdas that fill slots in the video document sheet: icons, button and
 * menu labels, and short status blocks. Each lambda is stored once in an object property, and
 * callers pass it where a matching content slot is expected. Every text goes through t with an
 * English string and a Chinese string. Colors come from the Pose theme.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Shared composable lambdas for the video document sheet: menu and close
 * icons, button and menu labels, and the placeholder contents.
 */
internal object VideoDocSheetContent {
    /**
     * Because this is an object val, one lambda instance exists for the whole process, so callers
     * hand over the same reference on every recomposition.
     */
    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.MoreHoriz,
            contentDescription = t("Document options", "文档选项"),
            tint = Pose.textPrimary,
        )
    }

    val copyText: @Composable () -> Unit = {
        Text(t("Copy", "复制"))
    }
    val shareText: @Composable () -> Unit = {
        Text(t("Share", "分享"))
    }
    val regenerateText: @Composable () -> Unit = {
        Text(t("Regenerate", "重新生成"))
    }
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = t("Close", "关闭"),
            tint = Pose.textPrimary,
        )
    }
    /**
     * The RowScope receiver lets this fill only slots declared as RowScope content, such as a
     * button's content, and not plain () -> Unit slots.
     */
    val generateDocumentButtonText: @Composable RowScope.() -> Unit = {
        Text(t("Generate document", "生成文档"))
    }
    /**
     * The Boolean argument is ignored. It is declared only so the lambda has the same (Boolean) ->
     * Unit shape as selectedIndicator. A 40dp icon, a 12dp gap, then the message are emitted in
     * that order.
     */
    val limitReachedContent: @Composable (Boolean) -> Unit = { _ ->
        Icon(
            Icons.Rounded.Article,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Pose.textSecondary,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            t(
                "Daily processing limit reached. Resumes at 00:00 UTC.",
                "今日处理额度已用完，UTC 00:00 后自动继续",
            ),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    /**
     * This has the same layout as limitReachedContent. Only the message text differs, and the
     * Boolean argument is likewise ignored.
     */
    val noSpeechContent: @Composable (Boolean) -> Unit = { _ ->
        Icon(
            Icons.Rounded.Article,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Pose.textSecondary,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            t("No speech in this video", "视频里没有说话"),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    /**
     * When on is false, a 20dp spacer takes the place of the 20dp check icon. Rows therefore keep
     * the same width and alignment whether or not they are selected.
     */
    val selectedIndicator: @Composable (Boolean) -> Unit = { on ->
        if (on) {
            Icon(
                Icons.Rounded.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Pose.primary,
            )
        } else {
            Spacer(Modifier.size(20.dp))
        }
    }
    val originalLabel: @Composable () -> Unit = {
        Text(
            t("Original", "原文"),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    val translatingLabel: @Composable () -> Unit = {
        Text(
            t("Translating…", "翻译中…"),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    /**
     * retryLabel1 and retryLabel2 emit identical text but are separate instances, one for each
     * RowScope slot that uses them.
     */
    val retryLabel1: @Composable RowScope.() -> Unit = {
        Text(t("Retry", "重试"))
    }
    val retryLabel2: @Composable RowScope.() -> Unit = {
        Text(t("Retry", "重试"))
    }
}
