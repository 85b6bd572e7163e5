/*
 * Supplies the recording screen's UI strings in English and Chinese. Each function passes both
 * texts to t, along with named pairs that match the {placeholders} in them. A few helpers turn
 * second counts into timer and length labels, choosing seconds, whole minutes, or minutes and
 * seconds. The keys list pairs every string's name with a call, using sample arguments where one
 * is needed, so each string can be produced in one pass.
 */
package video.pose.app.ui.home

import video.pose.app.ui.t

/**
 * Every string is a function rather than a stored value, so t builds it again on each call.
 */
object RecordModeCopy {

    // Record-mode labels.
    fun modeLocal(): String = t("This device", "本机录制")
    fun modeMulti(): String = t("Multi-angle", "多视角")

    // Shown while the mode cannot change because a record is running.
    fun modeLockedHint(): String = t("Can't switch while recording", "录制中不能切换")

    /**
     * Names are joined with a spaced middle dot, so ["Parrot", "Salmon"] fills {a} with "Parrot ·
     * Salmon"; an empty list fills it with nothing.
     */
    fun releasingCameras(names: List<String>): String = t(
        "Releasing {a}…",
        "正在释放 {a}…",
        "a" to names.joinToString(" · "),
    )

    fun openingCamera(): String = t("Opening the camera…", "正在打开相机…")

    fun cameraDenied(): String = t("Camera not allowed", "相机权限未允许")

    fun allow(): String = t("Allow", "允许")

    fun allowInAddressBar(): String =
        t("Allow the camera in the address bar", "在地址栏允许相机")

    fun cameraUnavailable(): String = t("Camera unavailable", "相机不可用")

    fun tryAgain(): String = t("Try again", "重试")

    fun cannotRecordHere(): String =
        t("This browser cannot record", "此浏览器无法录制")

    fun useMulti(): String = t("Use Multi-angle ›", "用多视角 ›")

    fun afLock(): String = t("AF LOCK", "对焦锁定")
    fun aeAfLock(): String = t("AE/AF LOCK", "AE/AF 锁定")
    fun torch(): String = t("Torch", "手电筒")
    fun grid(): String = t("Grid", "网格")
    fun flip(): String = t("Switch camera", "切换相机")
    fun quality(): String = t("Quality", "画质")
    /**
     * The ratio arrives already formatted, such as "2×", and is inserted unchanged.
     */
    fun zoomTo(ratio: String): String =
        t("Zoom {ratio}", "变焦 {ratio}", "ratio" to ratio)

    fun previewOf(name: String): String =
        t("Preview · {name}", "预览 · {name}", "name" to name)

    /**
     * The seconds value is an Int and is inserted as given, so a delay of 2 reads "Live ~2 s".
     */
    fun liveBehind(seconds: Int): String =
        t("Live ~{seconds} s", "实时 ~{seconds} 秒", "seconds" to seconds)

    fun thisBrowser(): String = t("This browser", "本机")

    fun browserAlsoRecords(): String =
        t("Also records here on REC; saved on its own", "按 REC 时此浏览器也录制，单独保存")

    fun addCameraOrLocal(): String =
        t("Tap Connect to add a camera, or use This device.", "点“连接”添加相机，或用本机摄像。")

    fun lowStorage(): String = t("Low storage", "空间不足")

    fun centre(): String = t("Centre", "中心")

    fun lockFocus(): String = t("Lock focus", "锁定对焦")
    fun unlockFocus(): String = t("Unlock focus", "解除对焦锁定")

    fun closePreview(): String = t("Close preview", "关闭预览")
    fun fullScreen(): String = t("Full screen", "全屏")
    fun exitFullScreen(): String = t("Exit full screen", "退出全屏")
    fun exposure(): String = t("Exposure", "曝光")

    fun cameraBusy(): String = t("Camera busy, try again", "相机正忙，稍后再试")

    /** Timer chip: countdown and max length, short. */
    fun timerChip(countdownSeconds: Int, maxSeconds: Int): String {
        // With no countdown and no cap, the chip shrinks to the clock sign and the off label.
        if (countdownSeconds == 0 && maxSeconds == 0) return "⏱ ${off()}"
        // A zero countdown shows the off label; otherwise the number is followed by a literal "
        // s", so 3 gives "3 s".
        val delay = if (countdownSeconds == 0) off() else "${countdownSeconds} s"
        // Branch order matters: the whole-minute test runs before the over-a-minute test, so 120
        // gives "2 min", 90 gives "1 min 30 s" and 45 gives "45 s".
        val cap = when {
            maxSeconds == 0 -> t("No limit", "无限")
            maxSeconds % 60 == 0 -> "${maxSeconds / 60} min"
            maxSeconds > 60 -> "${maxSeconds / 60} min ${maxSeconds % 60} s"
            else -> "$maxSeconds s"
        }
        // Delay and cap are joined by a middle dot, so timerChip(3, 120) returns "⏱ 3 s · 2 min".
        return "⏱ $delay · $cap"
    }

    fun timerMenu(): String = t("Countdown and length", "倒计时和最长")
    fun countdown(): String = t("Countdown", "倒计时")
    fun maxLength(): String = t("Max length", "最长")

    fun off(): String = t("Off", "关")
    fun unlimited(): String = t("No limit", "不限")
    /**
     * The minute count is filled in as given, so unlimitedCap(10) reads "No limit: up to 10 min".
     */
    fun unlimitedCap(minutes: Int): String =
        t("No limit: up to {minutes} min", "不限：最多 {minutes} 分钟", "minutes" to minutes)
    fun seconds(value: Int): String = t("{n}s", "{n}秒", "n" to value)
    /**
     * Integer division drops any remainder, so 150 would still read "2min"; length only sends
     * whole minutes here.
     */
    fun minutes(seconds: Int): String = t("{n}min", "{n}分", "n" to (seconds / 60))
    /**
     * Both parts come from one second count, so 90 yields m = 1 and s = 30, giving "1min 30s".
     */
    fun minutesSeconds(seconds: Int): String =
        t("{m}min {s}s", "{m}分{s}秒", "m" to (seconds / 60), "s" to (seconds % 60))

    /** A length in seconds: seconds below a minute, whole minutes, else minutes and seconds. */
    fun length(seconds: Int): String = when {
        // The under-a-minute test runs first, so 0 and 45 both stay in seconds, 120 becomes "2min"
        // and 90 becomes "1min 30s".
        seconds < 60 -> seconds(seconds)
        seconds % 60 == 0 -> minutes(seconds)
        else -> minutesSeconds(seconds)
    }

    fun custom(): String = t("Custom", "自定义")
    fun minutesField(): String = t("Minutes", "分钟")
    fun secondsField(): String = t("Seconds", "秒")
    fun apply(): String = t("Save", "保存")

    /**
     * The time is a string the caller has already formatted, such as "0:58", and is inserted
     * unchanged.
     */
    fun timeLeft(time: String): String =
        t("{time} left", "剩 {time}", "time" to time)

    fun waitingForRecording(): String = t(
        "Recording. The viewfinder will appear when recording ends.",
        "正在录制，录像结束后会显示取景器。",
    )

    // Every string by name, with sample arguments where one is needed.
    val keys: List<Pair<String, () -> String>> = listOf(
        "modeLocal" to ::modeLocal,
        "modeMulti" to ::modeMulti,
        "modeLockedHint" to ::modeLockedHint,
        "releasingCameras" to { releasingCameras(listOf("Parrot", "Salmon")) },
        "openingCamera" to ::openingCamera,
        "cameraDenied" to ::cameraDenied,
        "allow" to ::allow,
        "allowInAddressBar" to ::allowInAddressBar,
        "cameraUnavailable" to ::cameraUnavailable,
        "tryAgain" to ::tryAgain,
        "cannotRecordHere" to ::cannotRecordHere,
        "useMulti" to ::useMulti,
        "afLock" to ::afLock,
        "aeAfLock" to ::aeAfLock,
        "torch" to ::torch,
        "grid" to ::grid,
        "flip" to ::flip,
        "quality" to ::quality,
        "zoomTo" to { zoomTo("2×") },
        "previewOf" to { previewOf("Parrot") },
        "liveBehind" to { liveBehind(2) },
        "thisBrowser" to ::thisBrowser,
        "browserAlsoRecords" to ::browserAlsoRecords,
        "addCameraOrLocal" to ::addCameraOrLocal,
        "lowStorage" to ::lowStorage,
        "centre" to ::centre,
        "lockFocus" to ::lockFocus,
        "unlockFocus" to ::unlockFocus,
        "closePreview" to ::closePreview,
        "waitingForRecording" to ::waitingForRecording,
        "fullScreen" to ::fullScreen,
        "exitFullScreen" to ::exitFullScreen,
        "exposure" to ::exposure,
        "cameraBusy" to ::cameraBusy,
        "timerChip" to { timerChip(3, 120) },
        "timerMenu" to ::timerMenu,
        "countdown" to ::countdown,
        "maxLength" to ::maxLength,
        "off" to ::off,
        "unlimited" to ::unlimited,
        "unlimitedCap" to { unlimitedCap(10) },
        "seconds" to { seconds(3) },
        "minutes" to { minutes(120) },
        "length" to { length(45) },
        "timeLeft" to { timeLeft("0:58") },
        "minutesSeconds" to { minutesSeconds(90) },
        "custom" to ::custom,
        "minutesField" to ::minutesField,
        "secondsField" to ::secondsField,
        "apply" to ::apply,
    )
}
