/*
 * Builds what an album clip tile shows: chip text, tap meanings, a copy-state mark with its spoken
 * description, and two small Compose pieces, a speed pill and a progress ring. The clip-level
 * helpers read each angle's Copy state and the clip's importing snapshot. An import chip goes
 * through importWords, which falls back to ImportOverall.shared for a percent and ETA line.
 * Several import helpers also have a side effect: when a job is not running they call
 * ImportOverall.shared.idle for its importId, so building a stopped job's text releases its shared
 * state. The Composables draw nothing when there is no traffic to show.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.album.ImportProgress
import video.pose.app.album.imports.ImportJobStatus
import video.pose.app.album.imports.ImportOverall
import video.pose.app.album.imports.ImportStage
import video.pose.app.ui.ProgressEta
import video.pose.app.ui.formatClock
import video.pose.app.ui.formatSpeed
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Attached to the speed pill in TransferSpeedLabel so tests can find it.
 */
internal const val ClipTransferSpeedTag = "clipTransferSpeed"

/** The angles whose copy is already on this phone. */
internal fun offlineAngles(clip: Clip): List<ClipAngle> = clip.angles.filter { it.copy is Copy.Offline }

/** Whether at least one angle's copy is on this phone. */
internal fun hasOffline(clip: Clip): Boolean = clip.angles.any { it.copy is Copy.Offline }

/** "1 angle" / "{n} angles". */
internal fun angleChip(clip: Clip): String =
    if (clip.angles.size == 1) {
        // Only an exact count of one takes the singular; a clip with zero angles falls to the
        // plural branch with n = 0.
        t("1 angle", "1 \u4e2a\u673a\u4f4d")
    } else {
        // The angle count fills the {n} placeholder, so three angles give "3 angles".
        t("{n} angles", "{n} \u4e2a\u673a\u4f4d", "n" to clip.angles.size)
    }

/** The chip text on a clip tile: recording, unconfirmed, import status, duration or angle count. */
internal fun clipChip(clip: Clip, duration: String? = null): String = when {
    // Recording is checked first, so a clip that is both recording and importing or unconfirmed
    // still shows REC.
    clip.recording -> "REC"
    clip.unconfirmed -> t("Outcome unconfirmed", "\u7ed3\u679c\u672a\u786e\u8ba4")
    // Import text replaces the chip whenever the clip is importing, ahead of the duration and the
    // angle count. Building this text can release the job's shared overall state
    // (see importChipText).
    clip.importing != null -> importChipText(clip.importing)
    else -> duration ?: angleChip(clip)
}

/** Whether a tap on the strip acts on the import: retrying a failure or resuming a cancelled one. */
internal fun importTap(clip: Clip): Boolean = when {
    // The later branches dereference importing, so this null check must stay first.
    clip.importing == null -> false
    // Needs a restart, not a retry.
    clip.importing.restartRequired -> false
    // Refused by the server: not tappable.
    clip.importing.refused -> false
    // Because restartRequired and refused are checked earlier, a FAILED job that needs a restart
    // or was refused is not tappable.
    clip.importing.status == ImportJobStatus.FAILED -> true
    // Cancelled: a tap resumes it.
    clip.importing.status == ImportJobStatus.PAUSED -> true
    else -> false
}

/** What a tap on the strip means for this clip. */
internal fun stripTap(clip: Clip, watchKey: ClipKey?): StripTap = when {
    // WATCH applies only to the recording clip whose key equals watchKey; any other recording clip
    // falls through to the import check and then ORDINARY.
    clip.recording && clip.key == watchKey -> StripTap.WATCH
    // IMPORT follows importTap exactly, so restart-required and refused imports stay ORDINARY.
    importTap(clip) -> StripTap.IMPORT
    else -> StripTap.ORDINARY
}

/** User-facing words for an import failure code; null when there is no code. */
internal fun importFailureWords(failure: String?): String? =
    when (failure) {
        "space", "space_short" -> t(
            "Not enough space to import this file",
            "\u624b\u673a\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5bfc\u5165\u6b64\u6587\u4ef6",
        )
        "invalid_import" -> t("Server refused", "\u670d\u52a1\u5668\u62d2\u7edd")
        "audio_tracks" -> t("Several sound tracks, export first", "\u591a\u6761\u97f3\u8f68\uff0c\u8bf7\u5148\u5bfc\u51fa")
        "hdr_unsupported" -> t("Not a video this phone can convert", "\u6b64\u624b\u673a\u65e0\u6cd5\u8f6c\u6362\u8be5\u89c6\u9891")
        "too_long" -> t("Ready to retry", "\u53ef\u4ee5\u91cd\u8bd5")
        "too_large" -> t("Ready to retry", "\u53ef\u4ee5\u91cd\u8bd5")
        "no_decoder" -> t("Not a video this phone can convert", "\u6b64\u624b\u673a\u65e0\u6cd5\u8f6c\u6362\u8be5\u89c6\u9891")
        "not_video" -> t("Unsupported format", "\u4e0d\u652f\u6301\u6b64\u683c\u5f0f")
        "unsupported_codec" -> t("Not a video this phone can convert", "\u6b64\u624b\u673a\u65e0\u6cd5\u8f6c\u6362\u8be5\u89c6\u9891")
        "drm" -> t("Not a video this phone can convert", "\u6b64\u624b\u673a\u65e0\u6cd5\u8f6c\u6362\u8be5\u89c6\u9891")
        "export_failed" -> t("Couldn't convert", "\u65e0\u6cd5\u8f6c\u7801")
        "output_invalid" -> t("Couldn't convert", "\u65e0\u6cd5\u8f6c\u7801")
        "output_too_large" -> t("Too large", "\u592a\u5927")
        "upload_full" -> t("Upload storage full", "\u4e0a\u4f20\u7a7a\u95f4\u5df2\u6ee1")
        "refused" -> t("Server refused", "\u670d\u52a1\u5668\u62d2\u7edd")
        "audio_too_long" -> t("Ready to retry", "\u53ef\u4ee5\u91cd\u8bd5")
        "keep_too_large" -> t("Too large", "\u592a\u5927")
        "unreadable" -> t("Unsupported format", "\u4e0d\u652f\u6301\u6b64\u683c\u5f0f")
        "cannot_read" -> t("Unsupported format", "\u4e0d\u652f\u6301\u6b64\u683c\u5f0f")
        "codec" -> t("Not a video this phone can convert", "\u6b64\u624b\u673a\u65e0\u6cd5\u8f6c\u6362\u8be5\u89c6\u9891")
        "choose_again" -> t("Choose again", "\u8bf7\u91cd\u65b0\u9009\u62e9")
        // A missing code yields null so callers can choose their own fallback; any unrecognised
        // non-null code gets the generic failure words below.
        null -> null
        else -> t("Import failed", "\u5bfc\u5165\u5931\u8d25")
    }

/** The chip text for an import in progress. */
internal fun importChipText(
    progress: ImportProgress,
    eta: ProgressEta.Reading = ProgressEta.Reading.None,
): String {
    // A job that is not running releases its shared overall state.
    if (!isRunning(progress)) ImportOverall.shared.idle(progress.importId)
    // The release happens before the words are built. For a running job, importWords then reaches
    // importOverallShown, which reads and updates the shared state through shared.local.
    return importWords(progress)
}

/**
 * Unlike runningOverall, this does not exclude the DONE stage, so an ACTIVE job at DONE counts as
 * running here and is not released by importChipText.
 */
internal fun isRunning(progress: ImportProgress): Boolean =
    progress.status == ImportJobStatus.ACTIVE &&
        !progress.restartRequired &&
        !progress.waitingForPower &&
        !progress.waitingForRecording

/**
 * Branch order sets priority: restart, failure, cancel, power wait, recording wait, done. Only a
 * job past all of these gets the shared percent line.
 */
private fun importWords(progress: ImportProgress): String = when {
    progress.restartRequired -> t(
        "Restart the app to continue importing",
        "\u9700\u8981\u91cd\u542f\u5e94\u7528\u4ee5\u7ee7\u7eed\u5bfc\u5165",
    )
    // When the code maps to nothing (null), the generic failure text is used instead.
    progress.status == ImportJobStatus.FAILED ->
        importFailureWords(progress.failure) ?: t("Import failed", "\u5bfc\u5165\u5931\u8d25")
    progress.status == ImportJobStatus.PAUSED -> t(
        "Cancelled \u00b7 Resume \u203a",
        "\u5df2\u53d6\u6d88 \u00b7 \u7ee7\u7eed \u203a",
    )
    // Checked before the recording wait, so a job waiting on both shows the power message.
    progress.waitingForPower -> t("Waiting for Wi-Fi or charging", "\u7b49\u5f85 Wi-Fi \u6216\u5145\u7535")
    // Only the ENROLLING stage gets the shorter wording; every other stage is told to wait for the
    // recording to end.
    progress.waitingForRecording -> when (progress.stage) {
        ImportStage.ENROLLING -> t("Waiting for recording", "\u7b49\u5f85\u5f55\u50cf")
        else -> t(
            "Waiting for recording to end",
            "\u7b49\u5f85\u5f55\u50cf\u7ed3\u675f \u00b7 \u81ea\u52a8\u7ee7\u7eed",
        )
    }
    // DONE returns fixed words without consulting the shared overall state.
    progress.stage == ImportStage.DONE -> t("Done", "\u5df2\u5b8c\u6210")
    else -> overallLine(importOverallShown(progress))
}

/** The importing percent shown on every surface, taken from [importOverallShown]. */
internal fun importPercent(progress: ImportProgress): Int = importOverallShown(progress).pct

/** The overall presentation a progress snapshot folds into. */
internal fun importOverallShown(progress: ImportProgress): ImportOverall.Shown =
    ImportOverall.shared.local(
        progress.importId,
        ImportOverall.LocalFacts(
            progress.stage,
            progress.percent,
            progress.doneAssets,
            progress.totalAssets,
            progress.durationUs,
            progress.sourceSizeBytes,
            progress.outputBytes,
            progress.attempt,
        ),
    )

/** The running presentation, or null when the job is not running (and its overall state is released). */
internal fun runningOverall(progress: ImportProgress): ImportOverall.Shown? =
    if (progress.status == ImportJobStatus.ACTIVE &&
        !progress.restartRequired &&
        !progress.waitingForPower &&
        !progress.waitingForRecording &&
        progress.stage != ImportStage.DONE
    ) {
        // Same test as isRunning plus stage != DONE; only such jobs fold their facts into the
        // shared presentation.
        importOverallShown(progress)
    } else {
        // A stopped or finished job releases its shared entry on every call, the same side effect
        // as importChipText.
        ImportOverall.shared.idle(progress.importId)
        // Null tells the caller there is no running presentation to show.
        null
    }

/** Styles the chip's leading "NN%" prefix with [color]. */
internal fun importChipStyled(text: String, color: Color): AnnotatedString =
    Regex("""^\d+%""").find(text)?.let { m ->
        buildAnnotatedString {
            // The whole text is kept and only the matched prefix is coloured. For "42% ·
            // Uploading" the match covers indices 0..2. Text without a leading digits-and-percent,
            // such as "Done", returns unstyled.
            append(text)
            // addStyle takes an exclusive end, so last + 1 gives 3 for "42%".
            addStyle(SpanStyle(color = color), 0, m.range.last + 1)
        }
    } ?: AnnotatedString(text)

/**
 * The when has no else branch, so a new Label value will not compile until it is given words here.
 */
internal fun overallLabelWords(label: ImportOverall.Label): String = when (label) {
    ImportOverall.Label.UPLOADING -> t("Uploading", "\u4e0a\u4f20\u4e2d")
    ImportOverall.Label.DOWNLOADING -> t("Downloading", "\u4e0b\u8f7d\u4e2d")
    ImportOverall.Label.PROCESSING -> t("Processing", "\u5904\u7406\u4e2d")
}

/** "Label · ETA", or the label alone when there is no ETA. */
internal fun overallSubline(shown: ImportOverall.Shown): String {
    // The label alone is returned when etaSec is null.
    val words = overallLabelWords(shown.label)
    val eta = shown.etaSec ?: return words
    // An ETA under 60 seconds, for example 45, gives "Uploading · < 1 min left"; 60 or more is
    // turned into minutes by ImportOverall.minutes.
    return words + " · " + if (eta < 60) {
        t("< 1 min left", "\u4e0d\u5230 1 \u5206\u949f")
    } else {
        t("about {n} min left", "\u7ea6\u5269 {n} \u5206\u949f", "n" to ImportOverall.minutes(eta))
    }
}

/** "% · subline". */
internal fun overallLine(shown: ImportOverall.Shown): String = "${shown.pct}% · ${overallSubline(shown)}"

/**
 * The clock is injectable so callers and tests can format the time their own way. Title "Run" with
 * a start time the clock renders as "10:02" gives "Run · 10:02". With no start time, only the
 * title is returned.
 */
internal fun clipCaption(clip: Clip, clock: (Long) -> String = ::formatClock): String {
    val captured = clip.startedWallEpochMs?.let { " · ${clock(it)}" } ?: ""
    return clip.title + captured
}

/**
 * What a tap on a clip card means. A recording clip, or an active import with nothing on this
 * phone yet, opens nothing. Otherwise an on-phone angle opens, else an angle the channel accepts,
 * else an angle that is on its way, else the details.
 */
internal fun clipTap(clip: Clip, channel: (String) -> Boolean = { false }): ClipTap {
    // Recording is checked before anything else, so even a recording clip with on-phone copies
    // opens nothing.
    if (clip.recording) return ClipTap.None
    // An active import blocks the tap only while no angle is on the phone; once one copy is
    // Offline the normal order below applies.
    if (clip.importing?.status == ImportJobStatus.ACTIVE && clip.angles.none { it.copy is Copy.Offline }) {
        return ClipTap.None
    }
    // Angles are searched in list order, so the first on-phone angle wins.
    val offline = clip.angles.firstOrNull { it.copy is Copy.Offline }
    // A failing channel counts as a refusal.
    val typed = offline ?: clip.angles.firstOrNull { runCatching { channel(it.cameraId) }.getOrDefault(false) }
    // Fallback priority is a downloading copy, then an angle with no copy here, then an
    // unavailable copy whose reason copyWaits accepts.
    val coming = clip.angles.firstOrNull { it.copy is Copy.Downloading }
        ?: clip.angles.firstOrNull { it.copy is Copy.None }
        ?: clip.angles.firstOrNull { a -> (a.copy as? Copy.Unavailable)?.why?.let { copyWaits(it) } == true }
    return when {
        // A typed match, on-phone or channel-accepted, beats a copy that is only coming.
        typed != null -> ClipTap.Open(typed.cameraId)
        coming != null -> ClipTap.Open(coming.cameraId)
        else -> ClipTap.Details
    }
}

/**
 * The tile's mark: all copies on this phone → Offline, some → Partial; otherwise a moving copy,
 * then no copy on this phone, then waiting, processing, or simply unavailable.
 */
internal fun clipMark(clip: Clip, liveRate: Long? = null): ClipMark {
    // Offline copies decide Offline versus Partial below.
    val offlineCount = clip.angles.count { it.copy is Copy.Offline }
    // Each downloading copy is collected so its parts and rate can be summed.
    val downloading = clip.angles.mapNotNull { it.copy as? Copy.Downloading }
    // No downloading copy means there is no moving mark for any branch to use.
    val moving = if (downloading.isEmpty()) {
        null
    } else {
        // A total only when every moving copy knows its part count.
        val total = downloading.map { it.totalParts }
            .takeIf { parts -> parts.all { it != null } }
            ?.filterNotNull()
            ?.sum()
        // doneParts is always summed. The total is null if any copy lacks a part count: totals of
        // 10 and 6 give 16, but 10 and null give null. A non-null liveRate replaces the sum of
        // per-copy rates.
        ClipMark.Downloading(
            downloading.sumOf { it.doneParts },
            total,
            liveRate ?: downloading.sumOf { it.bytesPerSecond },
        )
    }
    // With no angles at all, every test below fails and the result is Unavailable.
    return when {
        // Every angle on the phone gives Offline. Otherwise the Partial mark carries the moving
        // copy, if any, for its ring and description.
        offlineCount > 0 -> if (offlineCount == clip.angles.size) {
            ClipMark.Offline
        } else {
            ClipMark.Partial(offlineCount, clip.angles.size, moving)
        }
        // With nothing on the phone, an active download outranks every unavailable reason.
        moving != null -> moving
        // An angle with no copy here outranks waiting and processing reasons on other angles.
        clip.angles.any { it.copy is Copy.None } -> ClipMark.NotOnPhone
        // Checked before Processing, so a clip with one processing angle and one damaged angle is
        // marked Waiting.
        clip.angles.any {
            (it.copy as? Copy.Unavailable)?.why in
                setOf(Copy.Why.WAITING_FOR_SOURCE, Copy.Why.NOT_UPLOADED, Copy.Why.DAMAGED)
        } -> ClipMark.Waiting
        clip.angles.any { (it.copy as? Copy.Unavailable)?.why == Copy.Why.PROCESSING } -> ClipMark.Processing
        else -> ClipMark.Unavailable
    }
}

/** The spoken description of a mark. */
internal fun markDescription(mark: ClipMark): String = when (mark) {
    // Fixed words for the marks that carry no figures.
    ClipMark.Offline -> t("On this phone", "\u672c\u673a\u5df2\u6709")
    ClipMark.NotOnPhone -> t("Not on this phone", "\u672c\u673a\u6ca1\u6709")
    ClipMark.Unavailable -> t("Unavailable", "\u4e0d\u53ef\u7528")
    ClipMark.Waiting -> t(
        "Waiting for nearby Camera or Internet",
        "\u6b63\u5728\u7b49\u5f85\u9644\u8fd1\u7684\u76f8\u673a\u6216\u4e92\u8054\u7f51",
    )
    // The Partial branch below adds figures to its words.
    ClipMark.Processing -> t("Processing", "\u5904\u7406\u4e2d")
    is ClipMark.Partial -> t(
        "{offline} of {angles} angles on this phone",
        "\u672c\u673a\u6709 {offline}/{angles} \u4e2a\u673a\u4f4d",
        "offline" to mark.offline,
        "angles" to mark.angles,
    ) +
        (mark.downloading?.let {
            // A percent is added only when the total is positive; integer division floors, so 3 of
            // 8 parts reads 37%.
            t(", downloading", "\uff0c\u4e0b\u8f7d\u4e2d") +
                (it.totalParts?.takeIf { total -> total > 0 }?.let { total ->
                    " " + it.doneParts * 100 / total + "%"
                } ?: "")
        } ?: "")
    is ClipMark.Downloading -> run {
        // A zero or negative rate adds no speed text.
        val speed = mark.bytesPerSecond.takeIf { it > 0L }?.let { " · " + formatSpeed(it) } ?: ""
        // Without a known total there is no percent: the verb and speed alone.
        mark.totalParts?.let {
            // A total of 0 shows 0% instead of dividing by zero; with a null total, only the verb
            // and speed are shown.
            t(
                "Downloading {a} %{speed}",
                "\u4e0b\u8f7d\u4e2d {a}%{speed}",
                "a" to (if (it > 0) mark.doneParts * 100 / it else 0),
                "speed" to speed,
            )
        } ?: (t("Downloading", "\u4e0b\u8f7d\u4e2d") + speed)
    }
}

/** What the Downloading mark prints, e.g. "38% · 3.6 MB/s"; the bare verb when neither figure is known. */
internal fun downloadMarkText(mark: ClipMark.Downloading): String {
    // Integer percent: 5 of 13 parts gives 500 / 13 = 38, hence "38%" in the example.
    val percent = mark.totalParts?.takeIf { it > 0 }?.let { "${mark.doneParts * 100 / it}%" } ?: ""
    // A zero rate contributes no speed text.
    val speed = mark.bytesPerSecond.takeIf { it > 0L }?.let { formatSpeed(it) } ?: ""
    // Only the known figures are joined, so a rate with no total prints the speed alone.
    val figures = listOf(percent, speed).filter { it.isNotEmpty() }.joinToString(" · ")
    // With neither figure known, the bare verb is printed instead of an empty string.
    return figures.ifEmpty { t("Downloading", "\u4e0b\u8f7d\u4e2d") }
}

/** Bytes/second of a mark; only [ClipMark.Downloading] carries traffic. */
internal fun markSpeed(mark: ClipMark): Long = (mark as? ClipMark.Downloading)?.bytesPerSecond ?: 0

/** A clip's own transfer rate, 0 when it has none; repeated readings are dropped. */
internal fun clipSpeedFlow(
    speeds: StateFlow<Map<ClipKey, Long>>,
    key: ClipKey,
): Flow<Long> = speeds.map { it[key] ?: 0L }.distinctUntilChanged()

/** The clip's own transfer rate as a label; shows nothing while the rate is zero. */
@Composable
internal fun TransferSpeedLabel(
    speeds: StateFlow<Map<ClipKey, Long>>,
    key: ClipKey,
    modifier: Modifier = Modifier,
) {
    // Keyed on both inputs so a new flow, and a new collection, starts only when the map source or
    // clip changes, not on every recomposition.
    val flow = remember(speeds, key) { clipSpeedFlow(speeds, key) }
    // Starts at 0, so nothing is drawn until the flow reports a positive rate;
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED.
    val bytesPerSecond by flow.collectAsStateWithLifecycle(0L)
    // Hands the current rate to the overload, which decides whether anything is drawn.
    TransferSpeedLabel(bytesPerSecond, modifier)
}

/**
 * This overload takes a plain rate, so callers that already hold the number skip the flow.
 */
@Composable
internal fun TransferSpeedLabel(bytesPerSecond: Long, modifier: Modifier = Modifier) {
    // A zero or negative rate emits nothing, so the pill takes no space.
    if (bytesPerSecond <= 0L) return
    // Clipping to a circle before the background and border keeps the pill's fill and edge
    // rounded.
    Text(
        text = formatSpeed(bytesPerSecond),
        modifier = modifier
            .clip(CircleShape)
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, CircleShape)
            .padding(horizontal = 6.dp, vertical = 3.dp)
            .testTag(ClipTransferSpeedTag),
        style = MaterialTheme.typography.labelMedium,
        color = Pose.onVideo,
        maxLines = 1,
    )
}

/** A small progress ring for a mark that has a moving copy; nothing otherwise. */
@Composable
internal fun StateMark(mark: ClipMark) {
    // Only a Downloading mark, or a Partial mark with a moving copy, gets a ring.
    val downloading: ClipMark.Downloading? = when (mark) {
        is ClipMark.Downloading -> mark
        is ClipMark.Partial -> mark.downloading
        else -> null
    }
    // Any other mark emits no node, so the tile shows no ring.
    if (downloading != null) {
        // The content description comes from markDescription, so screen readers hear the same
        // words as the full mark.
        Box(
            Modifier
                .clip(CircleShape)
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                .padding(4.dp)
                .semantics { contentDescription = markDescription(mark) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Read into a local so the smart cast to non-null holds inside the progress lambda.
            val total = downloading.totalParts
            // A determinate ring needs a positive total; a null or zero total gets the spinning
            // form.
            if (total != null && total > 0) {
                // The lambda is read at draw time; 3 of 12 parts gives 0.25.
                CircularProgressIndicator(
                    progress = { downloading.doneParts.toFloat() / total.toFloat() },
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = Pose.primary,
                    trackColor = Pose.divider,
                )
            } else {
                // Without a known total the spinner runs indefinitely and shows no fraction.
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = Pose.primary)
            }
        }
    }
}
