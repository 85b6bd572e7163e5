/*
 * Turns each Face case, and each RiderControl.Refusal, into one line of text in English or Chinese
 * through t, where placeholders such as {name}, {n} and {time} are paired by key with the values
 * passed after the two strings. Both whens return a value and the Face one has no else, so every
 * Face case must have a branch here or the code will not compile. Most cases name a phone through
 * face.name. MultipleResults joins only its nonzero counts with " · ": ended 2, cancelled 0,
 * failed 1, refused 0 gives "2 ended · 1 failed", and all zeros give an empty string.
 */
package video.pose.app.ui.home

import video.pose.app.rider.RiderControl
import video.pose.app.ui.formatElapsed
import video.pose.app.ui.t

/** The line Home shows for a [Face]. */
fun copy(face: Face): String = when (face) {
    // These five cases are matched by equality rather than by type, so they carry no fields and
    // their lines name no phone.
    Face.NoPhone -> t("No phone yet. Connect a phone to film with it.", "还没有手机。连接一台手机来拍摄。")
    Face.ChoosePhone -> t("Choose the phones to film with.", "选择用来拍摄的手机。")
    Face.NoPhoneReachable -> t("None of the chosen phones can be reached.", "选中的手机都无法连接。")
    Face.Loading -> t("Loading…", "正在加载…")
    Face.EarlierSession -> t("These results are from an earlier session.", "这些结果来自之前的会话。")
    is Face.ThisCamera -> when (face.state) {
        // This inner when has no else, so adding a Face.Local value breaks the build until it gets
        // a line here.
        Face.Local.STARTING -> t("This phone is starting to record", "本机即将录制")
        Face.Local.RECORDING -> t("This phone is recording", "本机正在录制")
        Face.Local.STOPPING -> t("This phone is stopping", "本机正在停止")
        Face.Local.FAILED -> t("This phone's recording failed", "本机录制失败")
        Face.Local.RECOVERING -> t("This phone is recovering its recording", "本机正在恢复录像")
        Face.Local.ON -> t("This phone's camera is on", "本机相机已开启")
        // UNKNOWN is a state of its own; it does not fall back to the ON wording.
        Face.Local.UNKNOWN -> t("This phone's camera is unconfirmed", "本机相机状态未确认")
    }
    is Face.Blocked -> when (face.reason) {
        // "Pose Video" is written the same way in both languages.
        Face.Block.RESTART_REQUIRED -> t("Restart Pose Video to record.", "请重启 Pose Video 后再录制。")
        Face.Block.STORAGE_UNAVAILABLE -> t("Storage is unavailable, so nothing can be recorded.", "存储不可用，无法录制。")
        Face.Block.PREVIOUS_VERSION_DATA -> t("Data from a previous version must be finished first.", "需要先处理旧版本的数据。")
        Face.Block.SETUP_FAILED -> t("Recording could not be set up.", "录制无法准备。")
        // Like Face.Local, Face.Block is matched with no else, so every reason needs its own line.
        Face.Block.STATUS_UNAVAILABLE -> t("The recording status can't be read.", "无法读取录制状态。")
    }
    is Face.PhoneUnavailable -> t("{name} can't be reached.", "无法连接 {name}。", "name" to face.name)
    is Face.NotPrepared -> t("{name} is not ready yet.", "{name} 尚未就绪。", "name" to face.name)
    is Face.Preparing -> t("{name} is getting ready…", "{name} 正在准备…", "name" to face.name)
    is Face.Ready -> t("{name} is ready.", "{name} 已就绪。", "name" to face.name)
    is Face.PrepareRefused -> t("{name} refused to get ready.", "{name} 拒绝准备。", "name" to face.name)
    is Face.Countdown -> t("{name} starts in {n} s", "{name} {n} 秒后开始", "name" to face.name, "n" to face.seconds)
    is Face.Recording -> face.observedMs?.let {
        // With observedMs null the time part is dropped and only "{name} is recording" is shown.
        t("{name} is recording · {time}", "{name} 正在录制 · {time}", "name" to face.name, "time" to formatElapsed(it))
    } ?: t("{name} is recording", "{name} 正在录制", "name" to face.name)
    is Face.Stopping -> t("{name} is stopping…", "{name} 正在停止…", "name" to face.name)
    is Face.RecRefused -> when (face.why) {
        // Only STORAGE_FULL has its own wording; every other CameraRefused value falls to the
        // generic refusal below.
        RiderControl.CameraRefused.STORAGE_FULL -> t("{name} is out of storage and did not record.", "{name} 存储空间不足，未录制。", "name" to face.name)
        else -> t("{name} refused to record.", "{name} 拒绝录制。", "name" to face.name)
    }
    is Face.ClockRecovery -> t("{name} is matching its clock…", "{name} 正在校准时钟…", "name" to face.name)
    is Face.Failed -> when (face.reason) {
        // Failed matches a different enum than RecRefused (CameraReason, not CameraRefused), even
        // though both have a STORAGE_FULL case.
        RiderControl.CameraReason.STORAGE_FULL -> t("{name} ran out of storage.", "{name} 存储空间已满。", "name" to face.name)
        else -> t("{name}'s recording failed.", "{name} 录制失败。", "name" to face.name)
    }
    is Face.Ended -> when (face.how) {
        // When framesSeen is false, " No picture arrived." is added after whichever line is
        // chosen. Its leading space keeps the two sentences apart, giving for example "Cam
        // stopped. No picture arrived."
        Face.End.YOUR_STOP -> t("{name} stopped.", "{name} 已停止。", "name" to face.name)
        Face.End.TIME_LIMIT -> t("{name} stopped at the time limit.", "{name} 到达时长上限后停止。", "name" to face.name)
        Face.End.STOPPED_ON_THAT_PHONE -> t("{name} was stopped on that phone.", "{name} 在那台手机上被停止。", "name" to face.name)
        Face.End.UNKNOWN -> t("{name} ended.", "{name} 已结束。", "name" to face.name)
    } + (if (face.framesSeen) "" else t(" No picture arrived.", " 没有收到画面。"))
    is Face.Cancelled -> t("{name} was cancelled.", "{name} 已取消。", "name" to face.name)
    is Face.TimeUp -> t("{name} did not answer in time.", "{name} 未及时响应。", "name" to face.name)
    is Face.Unconfirmed -> t("{name}'s stop is not confirmed.", "{name} 的停止未得到确认。", "name" to face.name)
    is Face.Waiting -> when (face.on) {
        // Each Face.Wait value gives its own wording; SAVED and CAMERA_SAVING differ only in
        // "still".
        Face.Wait.SAVED -> t("{name} is saving…", "{name} 正在保存…", "name" to face.name)
        Face.Wait.SENT -> t("Waiting for {name} to answer…", "正在等待 {name} 响应…", "name" to face.name)
        Face.Wait.SERVER_DECLINED -> t("The server declined {name}'s recording.", "服务器拒绝了 {name} 的录像。", "name" to face.name)
        Face.Wait.CAMERA_CLOCK -> t("Waiting for {name}'s clock…", "正在等待 {name} 的时钟…", "name" to face.name)
        Face.Wait.CAMERA_SAVING -> t("{name} is still saving…", "{name} 仍在保存…", "name" to face.name)
        // FRAMES is the only wait that is about the picture rather than saving, the clock or an
        // answer.
        Face.Wait.FRAMES -> t("Waiting for {name}'s picture…", "正在等待 {name} 的画面…", "name" to face.name)
    }
    is Face.MultipleResults -> listOfNotNull(
        face.ended.takeIf { it > 0 }?.let { t("{n} ended", "{n} 台结束", "n" to it) },
        face.cancelled.takeIf { it > 0 }?.let { t("{n} cancelled", "{n} 台取消", "n" to it) },
        face.failed.takeIf { it > 0 }?.let { t("{n} failed", "{n} 台失败", "n" to it) },
        face.refused.takeIf { it > 0 }?.let { t("{n} refused", "{n} 台拒绝", "n" to it) },
    ).joinToString(" · ")
}

/** Why the record button did nothing. */
fun copy(refusal: RiderControl.Refusal): String = when (refusal) {
    // Any Refusal other than these two gets the same generic line through else.
    RiderControl.Refusal.NOTHING_TO_DO -> t("Nothing to do: choose a phone first.", "无事可做：请先选择手机。")
    // Asks the user to retry instead of naming a phone, unlike NOTHING_TO_DO.
    RiderControl.Refusal.RUN_UNRESOLVED -> t("The last run isn't settled yet. Try again in a moment.", "上一次录制尚未结束，请稍后再试。")
    else -> t("That can't be done right now.", "现在无法执行。")
}
