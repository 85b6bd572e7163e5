/*
 * Every constant here is a getter, so each read calls t again and follows the language in use at
 * that moment rather than the one in use when the file loaded. The copy overloads pick among them
 * by argument type. Each when over an enum has no else, so adding an enum value breaks the build
 * until a line is written for it.
 */
package video.pose.app.ui.home

import video.pose.app.ui.joinNames
import video.pose.app.ui.t

// The words Home shows for its states, one function per state type.

val BACKGROUND_LABEL: String get() = t("Available in background", "后台可用")

/**
 * "REC" is kept in capitals in both languages.
 */
val BACKGROUND_EXPLANATION: String
    get() = t(
        "When on, this phone stands by as a camera with its screen off or another app open, and starts recording when REC is pressed on another phone.",
        "开启后，本机在息屏或打开其他应用时仍作为相机待命，其他手机按下 REC 时开始录制。",
    )

/**
 * "Android" and "Pose Video" stay untranslated in both languages.
 */
val BACKGROUND_BATTERY_HINT: String
    get() = t(
        "Battery optimisation is on, so Android may stop the background camera. Allow Pose Video to ignore it below.",
        "电池优化已开启，Android 可能会停止后台相机。请在下方允许 Pose Video 忽略电池优化。",
    )

val BACKGROUND_RETRY_HINT: String
    get() = t("Available in background could not start.", "后台可用未能启动。")

/**
 * Tells the user to check the camera instead of claiming it has stopped.
 */
val BACKGROUND_STOP_UNCONFIRMED: String
    get() = t(
        "The background recording's stop was not confirmed. Check the camera before recording again.",
        "后台录制的停止未得到确认。再次录制前请检查相机。",
    )

/**
 * Shown when the setting is on but could not be saved; the text says it will be off after a
 * restart.
 */
val BACKGROUND_UNSAVED_ON: String
    get() = t(
        "On for now, but the setting was not saved: it will be off after the app restarts.",
        "当前已开启，但设置未保存：应用重启后会关闭。",
    )

/**
 * Unlike BACKGROUND_UNSAVED_ON, this says the setting "may" turn on again, not that it will.
 */
val BACKGROUND_UNSAVED_OFF: String
    get() = t(
        "Off for now, but the setting was not saved: it may turn on again after the app restarts.",
        "当前已关闭，但设置未保存：应用重启后可能重新开启。",
    )

val RECORD_SOUND_LABEL: String get() = t("Record sound", "录制声音")

/**
 * Says "may change back" and does not name the setting's earlier value.
 */
val RECORD_SOUND_UNSAVED: String
    get() = t(
        "The sound setting was not saved: it may change back after the app restarts.",
        "声音设置未保存：应用重启后可能恢复。",
    )

/**
 * Starts in lower case with no full stop, so it reads as a fragment; awaitingUploadSentence is the
 * full sentence that names the phone.
 */
val AWAITING_UPLOAD_SHORT: String get() = t("recordings waiting to upload", "有录像等待上传")

/**
 * The name is filled in under the key "name".
 */
fun awaitingUploadSentence(name: String): String =
    t("{name} has recordings waiting to upload.", "{name} 有录像等待上传。", "name" to name)

/** The phones a start still waits for. */
fun waitingForCopy(names: List<String>): String =
    t("Waiting for {names}", "正在等待 {names}", "names" to joinNames(names))

/** What the record button does now, as it is read out. */
fun label(button: RecordAction): String = when (button) {
    // NONE still gets a spoken label saying the button is unavailable, so the button is never read
    // out with no text.
    RecordAction.NONE -> t("Record, not available now", "录制，当前不可用")
    RecordAction.REC -> t("Record", "录制")
    RecordAction.CANCEL -> t("Cancel the countdown", "取消倒计时")
    RecordAction.STOP -> t("Stop recording", "停止录制")
    // STOP_AGAIN reads as a retry of STOP, not as a second kind of stop.
    RecordAction.STOP_AGAIN -> t("Try stopping again", "再次尝试停止")
    RecordAction.CLEAR -> t("Clear", "清除")
}

/**
 * Each ACTIVE_ value describes what the phone is doing. Each INACTIVE_ value except INACTIVE_OFF
 * starts with "Inactive:" and then gives the reason.
 */
fun copy(status: BackgroundStatus): String = when (status) {
    BackgroundStatus.ACTIVE_NOT_RECORDING -> t("Standing by", "待命中")
    BackgroundStatus.ACTIVE_STARTING -> t("Starting to record", "正在开始录制")
    BackgroundStatus.ACTIVE_RECORDING -> t("Recording", "正在录制")
    BackgroundStatus.ACTIVE_STOPPING -> t("Stopping", "正在停止")
    BackgroundStatus.ACTIVE_CAMERA_BUSY -> t("On, camera in use", "已开启，相机正被使用")
    BackgroundStatus.ACTIVE_STATE_UNKNOWN -> t("On, camera state unknown", "已开启，相机状态未知")
    // ENABLING and INITIALIZING are the only statuses ending in "…", which marks them as still in
    // progress.
    BackgroundStatus.ENABLING -> t("Turning on…", "正在开启…")
    BackgroundStatus.INITIALIZING -> t("Checking…", "正在检查…")
    BackgroundStatus.INACTIVE_CAPTURE_PENDING -> t("Inactive: waiting for the camera to finish", "未生效：等待相机结束")
    // Plain "Off", with no "Inactive:" prefix, unlike the other INACTIVE_ values.
    BackgroundStatus.INACTIVE_OFF -> t("Off", "已关闭")
    BackgroundStatus.INACTIVE_NOT_STARTED -> t("Inactive: not started yet", "未生效：尚未启动")
    BackgroundStatus.INACTIVE_CAMERA_UNAVAILABLE -> t("Inactive: camera unavailable", "未生效：相机不可用")
    BackgroundStatus.INACTIVE_CAMERA_PERMISSION -> t("Inactive: camera not allowed", "未生效：未允许相机")
    BackgroundStatus.INACTIVE_NOTIFICATIONS -> t("Inactive: notifications are off", "未生效：通知已关闭")
    BackgroundStatus.INACTIVE_LEFT_SCREEN -> t("Inactive: the app left the screen before it started", "未生效：应用启动前已离开屏幕")
    BackgroundStatus.INACTIVE_SERVICE_REFUSED -> t("Inactive: Android refused to start it", "未生效：Android 拒绝启动")
    BackgroundStatus.INACTIVE_NOT_SAVED -> t("Inactive: the setting was not saved", "未生效：设置未保存")
    BackgroundStatus.INACTIVE_INTERRUPTED -> t("Inactive: interrupted", "未生效：已中断")
    BackgroundStatus.INACTIVE_PERMISSION_LOST -> t("Inactive: a permission was taken away", "未生效：权限已被收回")
    BackgroundStatus.INACTIVE_STOPPED -> t("Inactive: stopped", "未生效：已停止")
}

/**
 * CameraBlocked has a single value, so this when has one branch.
 */
fun copy(blocked: CameraBlocked): String = when (blocked) {
    CameraBlocked.SAFETY_STATE -> t(
        "The camera's last state was not confirmed, so it stays off until you try again.",
        "相机上次的状态未得到确认，重试前会保持关闭。",
    )
}

/**
 * Badges are short lower-case words, not sentences.
 */
fun copy(badge: Badge): String = when (badge) {
    Badge.PREPARING -> t("preparing", "准备中")
    Badge.READY -> t("ready", "就绪")
    Badge.STARTING -> t("starting", "即将录制")
    Badge.RECORDING -> t("recording", "录制中")
    Badge.LAST_RECORDING -> t("recorded last", "上次录制")
    Badge.STOPPING -> t("stopping", "正在停止")
    Badge.PROBLEM -> t("problem", "有问题")
}

/**
 * Link labels are lower-case fragments too; ACCOUNT_PENDING, FINISHING_PAIRING and WAITING_SIGN_IN
 * describe links that are still being set up.
 */
fun copy(link: Link): String = when (link) {
    Link.SELF -> t("this phone", "本机")
    Link.LOCAL -> t("nearby", "附近")
    Link.PAIRED -> t("paired", "已配对")
    Link.ACCOUNT -> t("on your account", "同一帐号")
    Link.ACCOUNT_PENDING -> t("joining your account", "正在加入帐号")
    Link.FINISHING_PAIRING -> t("finishing pairing", "正在完成配对")
    Link.WAITING_SIGN_IN -> t("waiting for sign-in", "等待登录")
    // UNKNOWN has its own label, so a phone whose link is not known still shows text.
    Link.UNKNOWN -> t("link unknown", "连接未知")
}

/**
 * Both warnings end with "Tap to fix.", so each is expected to be shown where the user can tap it.
 */
fun copy(warning: LocalLinkWarning): String = when (warning) {
    LocalLinkWarning.BLUETOOTH_OFF -> t("Bluetooth is off: nearby phones can't connect. Tap to fix.", "蓝牙已关闭：附近的手机无法连接。点按修复。")
    LocalLinkWarning.PERMISSION_MISSING -> t("Nearby devices is not allowed: nearby phones can't connect. Tap to fix.", "未允许附近设备权限：附近的手机无法连接。点按修复。")
}
