package video.pose.app.rider

import video.pose.app.ui.t

internal val CAMERA_NOT_OPEN_TEXT: String
    get() = t("The camera is not open.", "相机尚未打开。")

/**
 * The first matching substring decides the text, so order matters. A null message reads as no
 * answer.
 */
fun viewfinderFailureText(message: String?): String = when {
    message == null ->
        t("The camera phone is not answering.", "相机手机没有响应。")
    message.contains("camera_not_open") -> CAMERA_NOT_OPEN_TEXT
    message.contains("not_paired") ->
        t("That phone is no longer paired.", "那台手机已取消配对。")
    message.contains("viewfinder_upgrade_required") ||
        message.contains("viewfinder_unsupported") ->
        t(
            "That phone's app does not support remote controls.",
            "那台手机上的应用不支持远程控制。",
        )
    message.contains("viewfinder_unavailable") ||
        message.contains("no reply") ||
        message.contains("timed out") ||
        message.contains("timeout") ->
        t("The camera phone is not answering.", "相机手机没有响应。")
    message.contains("viewfinder_capability_required") ->
        t(
            "Remote controls are not confirmed on that phone.",
            "那台手机未确认支持远程控制。",
        )
    else -> t("That phone did not apply this.", "那台手机未应用此操作。")
}
