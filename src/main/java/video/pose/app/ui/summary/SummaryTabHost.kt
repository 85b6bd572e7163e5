/*
 * Connects day summaries to the home screen. An effect turns tab requests from the surface into
 * tab switches. Pure resolvers map summary links onto known clips, published demos and talk rows,
 * and return null when the target is missing, so dead links drop out. summaryLabels builds its
 * lookup maps once and answers title and sender queries from them.
 */
package video.pose.app.ui.summary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.CuePosition
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.demos.DemoEntry
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.RunAnchor
import video.pose.app.summary.SummaryTabTarget
import video.pose.app.ui.home.HomeTab
import video.pose.app.ui.talk.TalkRow

@Composable
fun SummaryTabRequestsEffect(
    surface: DaySummariesSurface?,
    onTab: (HomeTab) -> Unit,
) {
    // With no surface there is nothing to observe, so nothing is collected.
    if (surface == null) {
        return
    }

    val request by surface.requests.collectAsState()
    // Keyed on the request, so every new value relaunches the effect. A null request does nothing,
    // and a request is marked handled before the tab changes.
    LaunchedEffect(request) {
        val asked = request ?: return@LaunchedEffect
        surface.requestHandled(asked)
        // Only a TALK target selects the talk tab; every other target falls back to summary.
        onTab(
            if (asked.target == SummaryTabTarget.TALK) HomeTab.TALK else HomeTab.SUMMARY,
        )
    }
}

/** Resuelve «voy a la bajada» contra los clips conocidos (no cuela tiradas
 *  borradas ni de otro jinete). */
fun summaryRunOpen(clips: List<Clip>, link: DaySummaryLink.Run): SummaryRunOpen? {
    val key = ClipKey(link.sessionId, link.runId)
    // A clip must match both ids and be undeleted. Its rider must be either unset or the same as
    // the link's rider.
    val clip = clips.firstOrNull {
        it.key == key && it.deletedAtMs == null &&
            (it.riderId == null || it.riderId == link.riderId)
    } ?: return null
    // The link's camera is kept only if the clip has that angle. If it does not, the first angle
    // is used, no cue is built, and the fourth argument is true.
    val angle = link.cameraId?.takeIf { wanted -> clip.angles.any { it.cameraId == wanted } }
    val cameraId = angle ?: clip.angles.firstOrNull()?.cameraId ?: return null
    // A cue needs the matched angle, a stream and positive ms, and voiceover anchors never get
    // one. The ms value becomes microseconds, so 1500 becomes 1,500,000.
    val startAt = if (angle == null || link.streamId == null || link.ms <= 0L || link.anchor == RunAnchor.VOICEOVER) {
        null
    } else {
        CuePosition(cameraId = angle, streamId = link.streamId, sourcePtsUs = link.ms * 1_000L)
    }
    // A voiceover key is built only for voiceover anchors whose id passes VoiceoverKey.validId.
    val voiceoverKey = link.voiceoverId
        ?.takeIf { link.anchor == RunAnchor.VOICEOVER && VoiceoverKey.validId(it) }
        ?.let { VoiceoverKey(link.riderId, link.sessionId, link.runId, it) }
    return SummaryRunOpen(
        key,
        cameraId,
        startAt,
        angle == null,
        link.riderId,
        voiceoverKey,
    )
}

/** Resuelve «voy al vídeo» contra el catálogo conocido (enlace podrido → null). */
fun summaryDemoOpen(
    demos: List<DemoEntry.Published>,
    link: DaySummaryLink.Demo,
): Pair<DemoEntry.Published, CuePosition?>? {
    val demo = demos.firstOrNull { it.id == link.demoId } ?: return null
    // The link's stream overrides the demo's own, and an ms of zero or less opens from the start.
    val stream = link.streamId ?: demo.streamId
    val startAt = if (link.ms <= 0L) null else {
        CuePosition(cameraId = demo.cameraId, streamId = stream, sourcePtsUs = link.ms * 1_000L)
    }
    return demo to startAt
}

/** Títulos de tiradas y vídeos y firmas de mensajes para los enlaces del resumen. */
fun summaryLabels(
    clips: List<Clip>,
    demos: List<DemoEntry.Published>,
    rows: List<TalkRow>,
): SummaryLabels = object : SummaryLabels {
    // associate keeps the last entry when keys repeat.
    private val titles = clips.associate { it.key to it.title }
    private val demoTitles = demos.associate { it.id to it.title }
    private val messages = rows.associateBy { it.id }
    override fun runTitle(link: DaySummaryLink.Run): String? = titles[ClipKey(link.sessionId, link.runId)]
    override fun demoTitle(link: DaySummaryLink.Demo): String? = demoTitles[link.demoId]
    override fun message(link: DaySummaryLink.Message): SummaryMessageLabel? =
        messages[link.id]?.let { SummaryMessageLabel(it.name ?: it.sender.take(6), it.kind == "voice") }
}
