package video.pose.app.ui.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The current [TalkNotice] as a strip: tapping it calls [onClick], the close button [onDismiss]. */
@Composable
fun TalkNoticeBanner(notice: TalkNotice, onClick: () -> Unit, modifier: Modifier = Modifier, onDismiss: (() -> Unit)? = null) {
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 40.dp).clip(RoundedCornerShape(12.dp))
            .background(Pose.surface).clickable(onClick = onClick).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            noticeLine(notice), Modifier.weight(1f).padding(vertical = 8.dp), color = Pose.textPrimary,
            style = MaterialTheme.typography.labelLarge,
        )
        if (onDismiss != null) {
            IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, t("Dismiss", "关闭"), tint = Pose.textSecondary) }
        }
    }
}

internal fun noticeLine(notice: TalkNotice): String = when (notice) {
    TalkNotice.ENTRY_LIVE -> t("Call is live", "通话进行中")
    TalkNotice.ENTRY_FAILED -> t("Call failed", "通话失败")
    TalkNotice.QUOTA -> t("Quota reached", "已达配额")
    TalkNotice.PICTURE_TOO_LARGE -> t("Picture too large", "图片过大")
    TalkNotice.TALK_FAILED -> t("Talk failed", "对讲失败")
    TalkNotice.NEED_NETWORK -> t("Needs network", "需要网络")
    TalkNotice.PICTURES_TOO_LARGE -> t("Pictures too large", "图片过大")
    TalkNotice.PICTURE_FAILED -> t("Picture failed", "图片发送失败")
    TalkNotice.GROUP_CHANGED -> t("Channel changed", "频道已变更")
    TalkNotice.MEMBERS_FAILED -> t("Members failed", "成员操作失败")
    TalkNotice.LEAVE_NEED_NETWORK -> t("Leaving needs network", "退出需要网络")
    TalkNotice.LEAVE_FAILED -> t("Leave failed", "退出失败")
    TalkNotice.LINK_UNOPENABLE -> t("Link can't be opened", "无法打开链接")
    TalkNotice.RECORDING -> t("Recording", "录制中")
    TalkNotice.WATCH_BUSY -> t("Watch busy", "手表忙")
    TalkNotice.CREATE_FAILED -> t("Create failed", "创建失败")
    TalkNotice.CREATE_LIMIT -> t("Channel limit reached", "已达频道上限")
    TalkNotice.CREATE_OFFLINE -> t("Creating needs network", "创建需要网络")
    TalkNotice.DELETE_NEED_NETWORK -> t("Deleting needs network", "删除需要网络")
    TalkNotice.DELETE_FAILED -> t("Delete failed", "删除失败")
    TalkNotice.VISIBILITY_CHANGED -> t("Visibility changed", "可见性已变更")
    TalkNotice.VISIBILITY_FAILED -> t("Visibility failed", "可见性设置失败")
    TalkNotice.INVITE_REQUIRED -> t("Invite required", "需要邀请")
    TalkNotice.RECORDING_LIVE -> t("Recording live", "正在直播录制")
    TalkNotice.LAST_VISIBLE -> t("Last visible", "最后一个可见")
    TalkNotice.CHANNEL_FAILED -> t("Channel failed", "频道操作失败")
    TalkNotice.CHANNEL_NEED_NETWORK -> t("Channel needs network", "频道操作需要网络")
    TalkNotice.CHANNEL_ARCHIVED -> t("Channel archived", "频道已归档")
    TalkNotice.NOT_ARCHIVED -> t("Not archived", "未归档")
    TalkNotice.REMOVE_RECORDING -> t("Remove recording", "移除录制")
    TalkNotice.PIN_LIMIT -> t("Pin limit reached", "已达置顶上限")
    TalkNotice.SCHEDULE_STALE -> t("Schedule stale", "日程已过期")
}
