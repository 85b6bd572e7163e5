package video.pose.app.ui.album

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.RunTrim

/**
 * How long each clip plays once trimmed — the span length ([RunTrim] `to` − `from`), capped at
 * the clip's longest known angle duration so a trim doesn't overshoot the footage.
 * A clip with no trim is absent from the result.
 */
internal fun trimmedLengths(
    clips: List<Clip>,
    trims: Map<ClipKey, RunTrim>,
): Map<ClipKey, Long> =
    clips.mapNotNull { clip ->
        val trim = trims[clip.key] ?: return@mapNotNull null
        val span = trim.toMs - trim.fromMs
        // Angles whose duration is unknown are skipped; when no angle has one, the span is used
        // uncapped.
        val longest = clip.angles.mapNotNull { it.durationMs }.maxOrNull()
        // For example, a 12000 ms span on a clip whose longest angle is 9000 ms plays 9000 ms.
        clip.key to if (longest == null) span else span.coerceAtMost(longest)
    }.toMap()
