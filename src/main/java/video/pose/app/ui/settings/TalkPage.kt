/*
 * Renders the talk settings section as a flat run of rows. Nearly every value comes from the
 * TalkSettings holder, and each change goes back through that holder's callbacks, so the rows show
 * a new state only after the caller recomposes them with updated settings. The Wi-Fi-only file
 * switch is the one exception: it keeps its own remembered state, seeded from ChatFileWork. The
 * output choice uses two TalkRadioOption rows. Volume uses TalkGainRow, which places TalkGainStep
 * buttons on either side of a Slider. The link to the controls page goes out through onOpen.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.chat.TalkRoutePreference
import video.pose.app.chat.files.ChatFileWork
import video.pose.app.ui.Caption
import video.pose.app.ui.SwitchRow
import video.pose.app.chat.ChatGraph
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Emits its rows straight into the caller's layout with no container of its own, so the caller
 * supplies the column and any scrolling.
 */
@Composable
fun TalkPage(
    talk: TalkSettings,
    onOpen: (SettingsPage) -> Unit,
) {
    SwitchRow(t("Listen", "收听"), talk.listen, talk.onListen)

    SectionTitle(t("Output", "输出"))
    // Each option gets weight(1f), so the two options split the row width evenly. Top alignment
    // lines up their upper edges when their heights differ.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The checked state comes only from talk.routePreference. A click just calls onRoute, so
        // the mark moves once the caller changes that preference.
        TalkRadioOption(
            label = t("Headset", "耳机"),
            selected = talk.routePreference == TalkRoutePreference.HEADSET_IF_CONNECTED,
            modifier = Modifier.weight(1f),
            onClick = { talk.onRoute(TalkRoutePreference.HEADSET_IF_CONNECTED) },
        )
        TalkRadioOption(
            label = t("Phone speaker", "手机扬声器"),
            selected = talk.routePreference == TalkRoutePreference.PHONE_SPEAKER,
            modifier = Modifier.weight(1f),
            onClick = { talk.onRoute(TalkRoutePreference.PHONE_SPEAKER) },
        )
    }

    // Copying the value into a local val lets the null check smart-cast. With no device reported,
    // the caption is left out entirely.
    val routeDevice = talk.routeDevice
    if (routeDevice != null) {
        Caption(
            t("Now: ", "当前：") + ChatGraph.routeLabelOf(routeDevice),
            Modifier.padding(start = 4.dp),
        )
    }

    TalkGainRow(gain = talk.gain, onGain = talk.onGain)
    SwitchRow(t("Noise reduction", "降噪"), talk.denoise, talk.onDenoise)
    Caption(t("Reduces wind noise", "减弱风噪"))
    SwitchRow(
        t("Read texts aloud", "朗读文字"),
        talk.readAloud,
        talk.onReadAloud,
    )
    SwitchRow(
        t("Mute while recording", "录制时静音"),
        talk.muteWhileRecording,
        talk.onMuteWhileRecording,
    )
    SwitchRow(
        t("Message notifications", "消息通知"),
        talk.notify,
        talk.onNotify,
    )
    // The 16dp indent places this switch under message notifications. The code does not disable it
    // when notify is off, which matches the caption below.
    SwitchRow(
        t("Notify when @mentioned", "被@时通知"),
        talk.mentionNotify,
        talk.onMentionNotify,
        Modifier.padding(start = 16.dp),
    )
    Caption(
        t(
            "Still alerts when message notifications are off",
            "消息通知关闭时仍会提醒",
        ),
        Modifier.padding(start = 20.dp),
    )
    // A null shareRead hides this row entirely instead of showing a default value.
    talk.shareRead?.let { shareRead ->
        SwitchRow(
            t("Share read receipts", "分享已读"),
            shareRead,
            talk.onShareRead,
        )
    }
    SwitchRow(t("Show translations", "显示翻译"), talk.translate, talk.onTranslate)

    // 本地状态镜像已保存的设置；切换时同时写回 ChatFileWork。
    val fileContext = LocalContext.current
    // With no key, remember reads ChatFileWork only on first composition. After that, the switch
    // shows the local copy that its own onChange keeps in step.
    var filesWifiOnly by remember { mutableStateOf(ChatFileWork.unmeteredOnly(fileContext)) }
    SwitchRow(
        label = t("Files on Wi-Fi only", "文件仅用 Wi-Fi"),
        checked = filesWifiOnly,
        onChange = {
            filesWifiOnly = it
            ChatFileWork.setUnmeteredOnly(fileContext, it)
        },
    )

    // This shortcut appears only while notificationsBlocked is true. Opening the system screen is
    // left to the caller's onOpenNotificationSettings.
    if (talk.notificationsBlocked) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    role = Role.Button,
                    onClick = talk.onOpenNotificationSettings,
                )
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = t("Off in system settings ›", "系统已关闭 ›"),
                color = Pose.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // The trailing lambda is the row's click handler, and it opens the CONTROLS page.
    SettingsRow(t("Volume Down talk · Tones", "音量下键对讲 · 提示音")) {
        onOpen(SettingsPage.CONTROLS)
    }

    Spacer(Modifier.height(16.dp))
}

/** 单选行：图标 + 文字，整行可点。 */
@Composable
private fun TalkRadioOption(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The modifier order matters: clipping before selectable keeps the ripple inside the rounded
    // corners, and padding comes last so the whole padded area stays tappable. The
    // Role.RadioButton role reports the checked state to accessibility services, so the icon below
    // has a null contentDescription.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (selected) {
                Icons.Rounded.RadioButtonChecked
            } else {
                Icons.Rounded.RadioButtonUnchecked
            },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) Pose.primary else Pose.textSecondary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** 音量滑条，两侧按钮以 0.1 为步长调节，限定在 0..1。 */
@Composable
private fun TalkGainRow(
    gain: Float,
    onGain: (Float) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = t("Volume", "音量"),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Worked example: at gain 0.05, lowering gives -0.05, which is clamped to 0. At gain 0.95,
        // raising gives 1.05, which is clamped to 1.
        TalkGainStep(
            glyph = "−",
            description = t("Lower volume", "音量 −"),
            onClick = {
                onGain((gain - 0.1f).coerceIn(0f, 1f))
            },
        )
        // The Slider keeps its default 0..1 range, matching the step buttons' clamp. Every drag
        // position goes straight to onGain, so the thumb moves only when the caller passes back
        // the new gain.
        Slider(
            value = gain,
            onValueChange = onGain,
            modifier = Modifier
                .weight(1f)
                .semantics {
                    // This gives the slider a spoken name of its own, separate from the text label
                    // beside it.
                    contentDescription = t("Volume", "音量")
                },
        )
        TalkGainStep(
            glyph = "＋",
            description = t("Raise volume", "音量 ＋"),
            onClick = {
                onGain((0.1f + gain).coerceIn(0f, 1f))
            },
        )
    }
}

/**
 * A 48dp circular tap target that shows a text glyph. The description is set as semantics, so
 * screen readers have a spoken name for the action.
 */
@Composable
private fun TalkGainStep(
    glyph: String,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = glyph,
            color = Pose.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
