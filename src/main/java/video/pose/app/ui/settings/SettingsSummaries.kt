/*
 * Builds the one-line previews shown under settings rows from account, phone readiness, recording,
 * controls, chat, targets, bin, layout, language and upload state. Each function picks bilingual
 * text through t and joins its parts with " · ". The attention flag marks rows that need action: a
 * phone that is not ready, an unsaved sound choice, a targets error, or uploads with attention
 * originals. phoneSummary uses the private backgroundNotArmed check, which reads
 * BACKGROUND_INACTIVE_STATUSES.
 */
package video.pose.app.ui.settings

import video.pose.app.AppGraph
import video.pose.app.account.AccountState
import video.pose.app.account.signInLabel
import video.pose.app.camera.RecordKeyChoice
import video.pose.app.chat.TalkRoutePreference
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.durationChoiceLabel
import video.pose.app.ui.secondsLabel
import video.pose.app.ui.t
import video.pose.app.ui.uploadsCopy
import video.pose.app.ui.home.BackgroundCamera
import video.pose.app.ui.home.BackgroundStatus
import video.pose.app.ui.home.RECORD_SOUND_UNSAVED
import video.pose.app.ui.home.copy
import video.pose.app.ui.talk.TalkRouteDevice
import video.pose.core.i18n.Langs

/** Background statuses in which an enabled background camera is not armed. */
val BACKGROUND_INACTIVE_STATUSES = setOf(
    BackgroundStatus.INACTIVE_CAPTURE_PENDING,
    BackgroundStatus.INACTIVE_OFF,
    BackgroundStatus.INACTIVE_NOT_STARTED,
    BackgroundStatus.INACTIVE_CAMERA_UNAVAILABLE,
    BackgroundStatus.INACTIVE_CAMERA_PERMISSION,
    BackgroundStatus.INACTIVE_NOTIFICATIONS,
    BackgroundStatus.INACTIVE_LEFT_SCREEN,
    BackgroundStatus.INACTIVE_SERVICE_REFUSED,
    BackgroundStatus.INACTIVE_NOT_SAVED,
    BackgroundStatus.INACTIVE_INTERRUPTED,
    BackgroundStatus.INACTIVE_PERMISSION_LOST,
    BackgroundStatus.INACTIVE_STOPPED,
)

/**
 * A Bound account without a sign-in label falls back to the same "Not logged in" text as Unknown
 * and Unbound.
 */
fun accountSummary(state: AccountState): Summary = when (state) {
    is AccountState.Bound -> Summary(state.signInLabel ?: t("Not logged in",
        "未登录"
    ))
    AccountState.Unknown, AccountState.Unbound -> Summary(t("Not logged in", "未登录"))
}

fun phoneSummary(
    requiredPermissionMissing: Boolean,
    notificationsEnabled: Boolean,
    batteryIgnored: Boolean,
    background: BackgroundCamera,
): Summary {
    // Each reason is kept only while its condition holds, in a fixed order: permissions,
    // notifications, battery, background.
    val notReadyReasons = listOfNotNull(
        t("Permissions needed", "需要权限").takeIf { requiredPermissionMissing },
        t("Notifications are off", "通知已关闭").takeIf { !notificationsEnabled },
        t("Battery optimisation is on", "电池优化已开启").takeIf { !batteryIgnored },
        (t("Available in background: inactive", "后台可用未生效")).takeIf { backgroundNotArmed(background) },
    )
    // Any reason replaces the status line. For example, notifications off plus battery
    // optimisation on gives "Notifications are off · Battery optimisation is on" with attention.
    // The background status copy appears only when every check passes.
    return if (notReadyReasons.isNotEmpty()) {
        Summary(notReadyReasons.joinToString(" · "), attention = true)
    } else {
        Summary(t("Background: ", "后台可用：") + copy(background.status))
    }
}

fun recordingSummary(
    soundUnsaved: Boolean,
    maxDurationSeconds: Int,
    countdownSeconds: Int,
    soundAsked: Boolean?,
): Summary = if (soundUnsaved) {
    // An unsaved sound choice replaces the whole summary, which hides the duration and countdown.
    Summary(RECORD_SOUND_UNSAVED, attention = true)
} else {
    buildList {
        add(durationChoiceLabel(maxDurationSeconds))
        add(t("Countdown {a}", "倒计时 {a}", "a" to secondsLabel(countdownSeconds)))
        // A null value adds no sound part, so the summary then has only the duration and
        // countdown.
        when (soundAsked) {
            true -> add(t("Sound on", "有声音"))
            false -> add(t("No sound", "无声音"))
            null -> Unit
        }
    }.joinToString(" · ").let { Summary(it) }
}

/**
 * Lists only the enabled controls, in a fixed order, and a record key set to OFF adds nothing. If
 * every part is absent, the row shows a single "All off".
 */
fun controlsSummary(
    recordKey: RecordKeyChoice,
    volumeDownTalk: Boolean,
    shutterRemote: Boolean,
    recordingVoice: Boolean,
    recordingTones: Boolean,
    recordingVibration: Boolean,
    talkTones: Boolean,
) = Summary(
    listOfNotNull(
        when (recordKey) {
            RecordKeyChoice.OFF -> null
            RecordKeyChoice.VOLUME_UP -> t("Volume Up", "音量上键")
            RecordKeyChoice.VOLUME_UP_DOUBLE -> t("Volume Up ×2", "音量上键 ×2")
        },
        t("Volume Down", "音量下键").takeIf { volumeDownTalk },
        t("Remote", "遥控器").takeIf { shutterRemote },
        t("Voice", "语音").takeIf { recordingVoice },
        t("Tones", "提示音").takeIf { recordingTones },
        t("Vibration", "振动").takeIf { recordingVibration },
        t("Chat tones", "聊天提示音").takeIf { talkTones },
    ).ifEmpty { listOf(t("All off", "全部关闭")) }
        .joinToString(" · "),
)

fun talkSummary(
    listen: Boolean,
    routeDevice: TalkRouteDevice?,
    routePreference: TalkRoutePreference,
): Summary = if (!listen) {
    Summary(t("Listen off", "未收听"))
} else {
    // An explicit speaker device reads as speaker, and bluetooth or wired reads as headset. With
    // no device, or with the earpiece, the preference decides. So an earpiece with the
    // PHONE_SPEAKER preference still shows "Speaker".
    val speakerRequested = when (routeDevice) {
        TalkRouteDevice.SPEAKER -> true
        TalkRouteDevice.BLUETOOTH,
        TalkRouteDevice.WIRED -> false
        null,
        TalkRouteDevice.EARPIECE -> routePreference == TalkRoutePreference.PHONE_SPEAKER
    }
    Summary(
        t("Listening", "收听中") + " · " + if (speakerRequested) {
            t("Speaker", "扬声器")
        } else {
            t("Headset", "耳机")
        },
    )
}

fun targetsSummary(selected: Int, error: String?) = when {
    // An error takes precedence over the count and is shown verbatim with attention.
    error != null -> Summary(error, attention = true)
    selected == 0 -> Summary(t("None yet · used for suggested clips",
        "尚无 · 用于建议片段"
    ))
    else -> Summary(t("{selected} selected · used for suggested clips",
        "已选 {selected} 个 · 用于建议片段",
        "selected" to selected
    ))
}

/**
 * Zero and one get their own wording. Any other count, negative included, uses the plural text.
 */
fun binSummary(count: Int) = Summary(
    when (count) {
        0 -> t("Empty · deleted clips stay 30 days",
            "空 · 删除的片段保留 30 天"
        )
        1 -> t("1 clip · restore within 30 days",
            "1 条 · 30 天内可恢复"
        )
        else -> t("{n} clips · restore within 30 days",
            "{n} 条 · 30 天内可恢复",
            "n" to count
        )
    }
)

fun reviewLayoutSummary(grid: Boolean) = Summary(
    if (grid) t("Grid", "网格") else t("List", "列表")
)

fun languageSummary(choice: String?): Summary {
    // Follows the system when the choice is "system", or when it is null and no account choice
    // exists. It then appends the native name of the system tag's base language.
    val text = if (choice == "system" || (choice == null && AppLanguage.accountChoice == null)) {
        val line = t("Follow system", "跟随系统")
        "$line · ${Langs.native(Langs.baseOf(AppLanguage.systemTag))}"
    } else {
        // An explicit choice uses its base tag. A null choice with an account choice set uses the
        // current AppLanguage.lang.
        val tag = choice?.let { Langs.baseOf(it) } ?: AppLanguage.lang
        Langs.native(tag)
    }
    return Summary(text)
}

/**
 * A null attentionOriginals counts as zero, so attention is set only for a positive count.
 */
fun aboutSummary(entry: AppGraph.EntryView) = Summary(
    text = uploadsCopy(entry),
    attention = (entry.attentionOriginals ?: 0L) > 0,
)

/**
 * && binds tighter than ||, so the inactive-status check applies only to an enabled camera. Retry,
 * unsaved and blocked each mark it not armed on their own.
 */
private fun backgroundNotArmed(background: BackgroundCamera): Boolean =
    background.canRetry ||
        background.unsaved ||
        background.blocked != null ||
        background.enabled && background.status in BACKGROUND_INACTIVE_STATUSES
