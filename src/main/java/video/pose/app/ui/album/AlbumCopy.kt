/*
 * Supplies the album's user-facing text, each entry as an English and a Chinese string passed to
 * t, with placeholders given as name-to-value pairs. The functions map core album values onto
 * labels, headings and sentences: AlbumTab, AlbumDayLabel, RiderRunState, CameraRecordingState and
 * RunNotice. A rider row draws on line, detail and lastChecked, and a camera row on participants,
 * place, detail and audio. Many of these return shared properties such as PENDING, DATE_UNCERTAIN
 * or UPLOAD_ATTENTION, so the same wording appears wherever that state shows. The object stores no
 * state of its own.
 */
package video.pose.app.ui.album

import java.time.ZoneId

import video.pose.app.ui.LocalDates
import video.pose.app.ui.joinNames
import video.pose.app.ui.t
import video.pose.core.album.AlbumDayLabel
import video.pose.core.album.AlbumDisplayDate
import video.pose.core.album.AlbumDuration
import video.pose.core.album.AlbumTab
import video.pose.core.album.CameraRecordingItem
import video.pose.core.album.CameraRecordingState
import video.pose.core.album.RecordedAudio
import video.pose.core.album.RecordingPlace
import video.pose.core.album.RecordingUpload
import video.pose.core.album.RiderRunDisplay
import video.pose.core.album.RiderRunState
import video.pose.core.album.RunNotice
import video.pose.core.album.RunTap

/**
 * User-facing album text, each entry in English and Chinese.
 */
object AlbumCopy {

    /**
     * Each text is a getter rather than a stored val, so t is called again on every read instead
     * of being fixed at first use.
     */
    val TITLE: String get() = t("Album", "相册")

    /** Entry from the home screen. */
    val HOME_ENTRY: String get() = t("Album", "相册")
    val HOME_ENTRY_BODY: String get() = t("Your recordings", "你的录像")
    val HOME_ENTRY_OPEN: String get() = t("Open", "打开")

    val LOADING: String get() = t("Loading recordings…", "正在加载录像…")

    // --- Tabs -----------------------------------------------------------------------------------

    fun tab(tab: AlbumTab): String = when (tab) {
        // The when has no else branch, so it must name every AlbumTab value; a new tab will not
        // compile until it gets a label here.
        AlbumTab.RECORDED_HERE -> t("Recorded here", "本机录制")
        AlbumTab.MY_RECORDINGS -> t("My recordings", "我的录像")
    }

    /**
     * Offered alongside OLDER_NOT_LOADED, which covers the case where earlier recordings have not
     * been fetched.
     */
    val SHOW_OLDER: String get() = t("Show older recordings", "显示更早的录像")
    val OLDER_NOT_LOADED: String get() = t("Older recordings are not loaded yet.", "更早的录像尚未加载。")

    // --- Empty states ---------------------------------------------------------------------------

    val RIDER_EMPTY: String
        get() = t("Your recordings will appear here after you press REC.", "按 REC 后，你的录像会出现在这里。")
    val CAMERA_EMPTY: String
        get() = t("Videos this phone records for Control devices will appear here.", "本机为控制手机录制的视频会出现在这里。")
    val FILTER_EMPTY: String get() = t("No recordings from this Camera.", "没有来自这台相机的录像。")
    /**
     * Reads differently from the empty texts above: recordings exist, but every one of them has
     * been hidden.
     */
    val ALL_HIDDEN: String get() = t("Every recording here is hidden.", "这里的录像都已隐藏。")
    /**
     * FILTER_EMPTY states plainly that this Camera has no recordings, while this one says only
     * that none are known to be from it.
     */
    val FILTER_NONE_KNOWN: String
        get() = t("No recordings are known to be from this Camera.", "没有已知来自这台相机的录像。")

    // --- Headings -------------------------------------------------------------------------------

    fun day(label: AlbumDayLabel): String = when (label) {
        // Unresolved and DateUncertain return the shared properties, so these headings match the
        // fallback wording that time() uses.
        AlbumDayLabel.Unresolved -> UNRESOLVED
        AlbumDayLabel.Today -> t("Today", "今天")
        AlbumDayLabel.Yesterday -> t("Yesterday", "昨天")
        is AlbumDayLabel.Day -> LocalDates.format(label.date, "yMMMd")
        AlbumDayLabel.DateUncertain -> DATE_UNCERTAIN
    }

    /** Clock time and, when known, duration; an unknown clock reads as an uncertain date. */
    fun time(date: AlbumDisplayDate, duration: AlbumDuration?, zone: ZoneId): String =
        listOfNotNull(date.clock(zone) ?: DATE_UNCERTAIN, duration?.label()).joinToString(" · ")

    /**
     * Used by time() when date.clock(zone) returns null. For example, clock "14:05" with a
     * duration labelled "1:30" gives "14:05 · 1:30". A null clock with no duration gives only
     * "Date uncertain", because listOfNotNull drops the missing duration and joinToString then
     * adds no separator.
     */
    val DATE_UNCERTAIN: String get() = t("Date uncertain", "日期不确定")
    val UNRESOLVED: String get() = t("Unresolved", "未确定")

    // --- Rider rows -----------------------------------------------------------------------------

    fun line(state: RiderRunState): String =
        if (state.display == RiderRunDisplay.OFFLINE_LAST_CHECKED) {
            // Offline rows name the last known state after the word "Offline".
            t(
                "Offline · last checked: {a}", "离线 · 上次检查：{a}",
                "a" to label(state.lastKnown),
            )
        } else {
            // Every other display reads as its bare label, so READY gives "Ready". An offline row
            // with lastKnown READY instead reads "Offline · last checked: Ready".
            label(state.display)
        }

    /**
     * Exhaustive over RiderRunDisplay. The OFFLINE_LAST_CHECKED entry is the bare word; line()
     * builds the longer offline text itself.
     */
    fun label(display: RiderRunDisplay): String = when (display) {
        RiderRunDisplay.WAITING_FOR_CAMERA -> t("Waiting for Camera", "正在等待相机")
        RiderRunDisplay.CAMERA_ACCEPTED -> t("Camera accepted", "相机已接受")
        RiderRunDisplay.RECORDING -> t("Recording", "正在录制")
        RiderRunDisplay.LAST_SEEN_RECORDING -> t("Last seen recording", "最后见到时在录制")
        RiderRunDisplay.OUTCOME_UNCONFIRMED -> t("Outcome not confirmed", "结果未确认")
        RiderRunDisplay.PREPARING_REPLAY -> t("Preparing replay", "正在准备回放")
        RiderRunDisplay.UPLOADING_SOME_READY -> t("Uploading · some video ready", "上传中 · 部分视频已就绪")
        RiderRunDisplay.READY -> t("Ready", "已就绪")
        RiderRunDisplay.PLAYBACK_SHORTENED -> t("Playback shortened", "回放已缩短")
        RiderRunDisplay.PARTIALLY_AVAILABLE -> t("Partially available", "部分可用")
        RiderRunDisplay.TIMING_NOT_VERIFIED -> t("Timing not verified", "时间未验证")
        RiderRunDisplay.NO_SAFE_INTERVAL -> t("No safe interval", "没有安全区间")
        RiderRunDisplay.CAMERA_UNPAIRED -> t("Camera unpaired", "相机已解除配对")
        RiderRunDisplay.UNAVAILABLE -> t("Unavailable", "不可用")
        RiderRunDisplay.OFFLINE_LAST_CHECKED -> t("Offline", "离线")
        RiderRunDisplay.EXPIRED -> t("Expired", "已过期")
        RiderRunDisplay.NOT_RECORDED -> t("Not recorded", "未录制")
        // The short label is "Recorded"; detail() adds the prompt to open the row and check it.
        RiderRunDisplay.RECORDED_NOT_CHECKED -> t("Recorded", "已录制")
    }

    /** The statement that follows a state name on a row, or null when the state needs none. */
    fun detail(state: RiderRunState): String? = when (state.display) {
        // Also exhaustive with no else. Each display returns either one sentence or null.
        RiderRunDisplay.CAMERA_ACCEPTED ->
            t("The Camera accepted REC. It has not reported any video yet.", "相机已接受 REC，尚未报告任何视频。")
        // These three need no sentence. In this file the shortened wording is reached only through
        // notice().
        RiderRunDisplay.RECORDING,
        RiderRunDisplay.READY,
        RiderRunDisplay.PLAYBACK_SHORTENED,
        -> null
        // Shares NO_CURRENT_OUTCOME, so waiting rows say no outcome is known yet.
        RiderRunDisplay.WAITING_FOR_CAMERA -> NO_CURRENT_OUTCOME
        RiderRunDisplay.LAST_SEEN_RECORDING ->
            t(
                "The Camera last reported video for this run. Whether it is still recording is not known.",
                "相机最后一次报告了这次录像的视频，是否仍在录制未知。",
            )
        RiderRunDisplay.OUTCOME_UNCONFIRMED ->
            t(
                "The Camera has not confirmed how this run ended. Whether it recorded is not known.",
                "相机尚未确认这次录像如何结束，是否已录制未知。",
            )
        // Both states reuse PENDING from the replay section, so a row and the replay screen show
        // the same sentence.
        RiderRunDisplay.PREPARING_REPLAY,
        RiderRunDisplay.UPLOADING_SOME_READY,
        -> PENDING
        // The reason is matched as literal strings. Any other value, including one not listed
        // here, falls to the sentence about video the Camera did not save.
        RiderRunDisplay.PARTIALLY_AVAILABLE -> when (state.reason) {
            "coverage_overflow" ->
                t("The Camera recorded more of this run than can be shown here.", "相机录制的这次录像超出此处可显示的范围。")
            "timing_partly_refused" ->
                t("Part of this recording\u2019s timing could not be verified. The rest can be played.", "这段录像的部分时间无法验证，其余部分可以播放。")
            else ->
                t("Part of this recording was not saved by the Camera. The rest can be played.", "这台相机未保存这段录像的一部分，其余部分可以播放。")
        }
        // These three reuse properties declared below, so the wording stays the same wherever the
        // state is described.
        RiderRunDisplay.TIMING_NOT_VERIFIED -> TIMING_REFUSED
        RiderRunDisplay.NO_SAFE_INTERVAL -> NO_INTERVAL
        RiderRunDisplay.CAMERA_UNPAIRED -> UNPAIRED
        // As above, a reason other than the two literals gets the general "not available"
        // sentence.
        RiderRunDisplay.UNAVAILABLE -> when (state.reason) {
            "not_run_rider" ->
                t("The video server does not give this phone that recording.", "视频服务器没有向本机提供这段录像。")
            "unsupported" ->
                t("This recording cannot be played by this version of the app.", "此版本的应用无法播放这段录像。")
            else -> t("This recording is not available for replay.", "这段录像不能回放。")
        }
        // The same prompt is given whatever lastKnown holds; line() already names that last known
        // state.
        RiderRunDisplay.OFFLINE_LAST_CHECKED ->
            t("Connect to the Internet to check this recording.", "连接互联网以检查这段录像。")
        RiderRunDisplay.EXPIRED ->
            t("This recording is no longer kept.", "这段录像已不再保留。")
        RiderRunDisplay.NOT_RECORDED ->
            t("The Camera did not record this run.", "这台相机没有录制这次录像。")
        RiderRunDisplay.RECORDED_NOT_CHECKED ->
            t("Open to check what can be replayed.", "打开以查看可以回放的内容。")
    }

    val TIMING_REFUSED: String
        get() = t(
            "This recording\u2019s timing could not be verified, so it cannot be replayed here.",
            "这段录像的时间无法验证，因此不能在此回放。",
        )

    val NO_INTERVAL: String
        get() = t(
            "This recording\u2019s timing uncertainty leaves no interval that can safely be shown.",
            "这段录像的时间不确定，没有可以安全显示的区间。",
        )

    val SHORTENED: String
        get() = t(
            "Playback shortened to exclude uncertain timing boundaries.",
            "回放已缩短，去除了时间不确定的边界。",
        )

    val UNPAIRED: String
        get() = t(
            "This Camera is no longer paired. Replay is unavailable.",
            "这台相机已不再配对，回放不可用。",
        )

    val NO_CURRENT_OUTCOME: String
        get() = t("No current Camera outcome is available.", "目前没有这台相机的结果。")

    fun lastChecked(state: RiderRunState): String? {
        // The getter is read once here, before any branch is chosen.
        val checkAgain = CHECK_AGAIN
        // Branches are tried in order. A withheld row that was not last checked and whose tap is
        // REVALIDATE gets CHECK_AGAIN. A last-checked row that is not offline gets LAST_CHECKED
        // when its tap is REVALIDATE, and LAST_CHECKED_UNPAIRED for any other tap. Offline rows
        // get null here, because line() already carries "last checked".
        return when {
            state.withheld && !state.lastChecked && state.tap == RunTap.REVALIDATE -> checkAgain
            state.lastChecked && state.display != RiderRunDisplay.OFFLINE_LAST_CHECKED ->
                if (state.tap == RunTap.REVALIDATE) LAST_CHECKED else LAST_CHECKED_UNPAIRED
            else -> null
        }
    }

    val LAST_CHECKED: String
        get() = t("Last checked earlier. Open to check again.", "上次已检查。打开以再次检查。")
    /**
     * Same statement as LAST_CHECKED but without the prompt to open, matching rows whose tap is
     * not REVALIDATE.
     */
    val LAST_CHECKED_UNPAIRED: String
        get() = t("Last checked earlier.", "上次已检查。")
    val CHECK_AGAIN: String
        get() = t("Open to check this recording again.", "打开以再次检查这段录像。")

    /**
     * RunNotice has only SHORTENED as a case here. A new notice value needs a branch before this
     * compiles.
     */
    fun notice(notice: RunNotice): String = when (notice) {
        RunNotice.SHORTENED -> SHORTENED
    }

    // --- Directory ------------------------------------------------------------------------------

    val ALL_CAMERAS: String get() = t("All Cameras", "全部相机")
    val HIDE: String get() = t("Hide from this album", "从相册隐藏")
    val UNHIDE: String get() = t("Unhide", "取消隐藏")
    val HIDDEN: String get() = t("Hidden from this album. Video and uploads are unchanged.", "已从相册隐藏。视频和上传不受影响。")
    /**
     * Gives the reason a recording that may still be running cannot be hidden, in place of the
     * HIDE action.
     */
    val CANNOT_HIDE: String
        get() = t("This recording may still be in progress, so it cannot be hidden yet.", "这段录像可能仍在进行中，暂时不能隐藏。")
    val HIDDEN_RECORDINGS: String get() = t("Hidden recordings", "已隐藏的录像")
    /**
     * Built outside t, so both languages take the form label plus count in parentheses; a count of
     * 3 gives "Hidden recordings (3)".
     */
    fun hiddenCount(count: Int): String = "$HIDDEN_RECORDINGS ($count)"
    val NO_HIDDEN: String get() = t("No hidden recordings.", "没有已隐藏的录像。")

    val CAMERA_UNKNOWN: String get() = t("Camera association unknown", "相机关联未知")
    /**
     * Names the case where a run requested more Cameras than can be listed, so its link to this
     * Camera cannot be settled.
     */
    val CAMERA_UNKNOWN_BODY: String
        get() = t(
            "These runs requested more Cameras than can be listed here. Whether this Camera was one of them is not known.",
            "这些录像请求的相机数量超过此处可列出的上限，无法确定这台相机是否在其中。",
        )

    /**
     * The count is filled into {n}; 3 gives "3 Cameras".
     */
    fun cameraCount(count: Int): String = t("{n} Cameras", "{n} 台相机", "n" to count)

    /**
     * The limit is passed in as the placeholder MAX_CAMERAS with value 8. A count of 10 reads
     * "This run requested 10 Cameras. Runs with more than 8 Cameras cannot be shown in full here
     * yet."
     */
    fun camerasNotShown(count: Int): String = t(
        "This run requested {n} Cameras. Runs with more than {MAX_CAMERAS} Cameras cannot be shown in full here yet.",
        "这次录像请求了 {n} 台相机。相机超过 {MAX_CAMERAS} 台的录像暂时无法在此完整显示。",
        "n" to count,
        "MAX_CAMERAS" to 8,
    )

    // --- Camera page ----------------------------------------------------------------------------

    /** Names the Control users a Camera recording was made for. */
    fun participants(item: CameraRecordingItem, name: (String) -> String): String =
        when (val series = item.riderIds) {
            // A null riderIds means the details are missing altogether, which is kept apart from
            // an empty list handled below.
            null -> PARTICIPANTS_UNAVAILABLE
            else -> {
                // The caller's name function turns each id into display text, and the order of
                // riderIds is kept.
                val names = series.map(name)
                when (names.size) {
                    // An empty list means the recording has no Control association.
                    0 -> NO_RIDER_RUN
                    1 -> t("Recorded for {a}", "为 {a} 录制", "a" to names[0])
                    // Three or more names pass all but the last to joinNames. For [A, B, C] that
                    // is joinNames([A, B]) followed by " and C".
                    2 -> t("Recorded for {a} and {a2}", "为 {a} 和 {a2} 录制", "a" to names[0], "a2" to names[1])
                    else -> t(
                        "Recorded for {names} and {last}", "为 {names} 和 {last} 录制",
                        "names" to joinNames(names.dropLast(1)), "last" to names.last(),
                    )
                }
            }
        }

    val PARTICIPANTS_UNAVAILABLE: String get() = t("Participant details unavailable", "参与者详情不可用")
    val NO_RIDER_RUN: String get() = t("No Control association recorded", "没有记录控制关联")

    fun place(state: CameraRecordingState): String {
        val summary = when (state.place) {
            RecordingPlace.RECORDING -> t("Recording", "正在录制")
            RecordingPlace.ON_THIS_PHONE ->
                t("On this phone", "本机已有") + when (state.upload) {
                    RecordingUpload.UPLOADING -> t(" · Uploading", " · 上传中")
                    // The separator sits outside t, so the same " · " joins both languages.
                    RecordingUpload.NEEDS_ATTENTION -> " · " + UPLOAD_ATTENTION
                    RecordingUpload.UPLOADED -> t(" · Uploaded", " · 已上传")
                    RecordingUpload.RECEIPT_UNKNOWN, RecordingUpload.NOTHING_TO_UPLOAD -> ""
                }
            RecordingPlace.SOME_REQUIRES_INTERNET ->
                t("Some video requires Internet", "部分视频需要联网")
            RecordingPlace.CLOUD_ONLY -> t("Cloud only", "仅云端")
            RecordingPlace.NOT_ON_THIS_PHONE -> t("Not on this phone", "本机没有")
            RecordingPlace.NO_VIDEO -> t("No video saved", "没有保存视频")
        }
        // An upload needing attention that the summary did not already name.
        val attention = state.upload == RecordingUpload.NEEDS_ATTENTION &&
            state.place != RecordingPlace.ON_THIS_PHONE &&
            state.place != RecordingPlace.RECORDING
        // Other places get the attention suffix here, so CLOUD_ONLY with NEEDS_ATTENTION reads
        // "Cloud only · Upload needs attention". RECORDING is excluded and stays plain
        // "Recording", and ON_THIS_PHONE already named it above.
        return summary + if (attention) " · $UPLOAD_ATTENTION" else ""
    }

    val UPLOAD_ATTENTION: String get() = t("Upload needs attention", "上传需要处理")

    /** A further sentence about the recording's state, or null when none is needed. */
    fun detail(state: CameraRecordingState): String? = when {
        // The first matching branch wins, so place is checked before endedAbnormally and upload. A
        // NO_VIDEO recording that also ended abnormally gets only the no-video sentence.
        state.place == RecordingPlace.RECORDING -> STILL_CAPTURING
        state.place == RecordingPlace.NOT_ON_THIS_PHONE -> LOCAL_MISSING
        state.place == RecordingPlace.NO_VIDEO ->
            t("This recording ended before any video was saved.", "这段录像在保存任何视频之前就结束了。")
        state.endedAbnormally ->
            t("This recording ended unexpectedly. Open to check the saved video.", "这段录像意外结束。打开以检查已保存的视频。")
        // Reached only when the place is none of the three above and the recording did not end
        // abnormally.
        state.upload == RecordingUpload.NEEDS_ATTENTION ->
            t("An upload of this recording is waiting for attention. The video on this phone is unchanged.", "这段录像的一次上传等待处理。本机上的视频不受影响。")
        else -> null
    }

    val STILL_CAPTURING: String
        get() = t("Recording in progress. You can watch this recording when it finishes.", "正在录制。录制结束后即可观看。")
    val LOCAL_MISSING: String
        get() = t(
            "This video is not on this phone. Connect to the Internet to check its cloud copy.",
            "本机没有这段视频。请连接互联网以检查其云端副本。",
        )

    /**
     * The no-audio sentence is shown only when audio is NONE and the recording may be opened; in
     * every other case the result is null.
     */
    fun audio(state: CameraRecordingState): String? =
        if (state.audio == RecordedAudio.NONE && state.openAllowed) NO_AUDIO else null

    val NO_AUDIO: String get() = t("No audio recorded.", "没有录制到音频。")

    // --- Replay ---------------------------------------------------------------------------------

    val PENDING: String
        get() = t("Preparing replay. The recording may still be uploading.", "正在准备回放。录像可能仍在上传。")
    /**
     * States that the replay lacks sound while the recording itself is unchanged.
     */
    val RIDER_NO_SOUND: String
        get() = t("Sound is unavailable in this replay. The original recording is unchanged.", "此回放没有声音。原始录像不受影响。")
    /**
     * Shown when playback stops because this phone has begun recording.
     */
    val YIELDED_TO_CAPTURE: String get() = t("Playback paused while this phone records.", "本机录制期间回放已暂停。")

    // --- Legacy browser guidance ----------------------------------------------------------------

    val LEGACY_TITLE: String get() = t("Looking for older videos?", "在找更早的视频？")
    /**
     * Points to where earlier versions saved completed videos, beside the action in OPEN_GALLERY.
     */
    val LEGACY_BODY: String
        get() = t(
            "Earlier versions saved completed videos in your phone\u2019s Photos/Gallery, usually in Movies/pose.video.",
            "旧版本会把完成的视频保存在手机的相册里，通常位于 Movies/pose.video。",
        )
    val OPEN_GALLERY: String get() = t("Open phone gallery", "打开手机相册")

    // --- Sheets ---------------------------------------------------------------------------------

    val CHOOSE_CAMERA: String get() = t("Choose a Camera contribution.", "选择一台相机的贡献。")
    /**
     * Action text for one Camera's contribution, next to the CHOOSE_CAMERA prompt.
     */
    val STOP_THIS_CAMERA: String get() = t("Stop this camera", "停止此相机")
}
