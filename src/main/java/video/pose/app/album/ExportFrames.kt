package video.pose.app.album

// ── THE PIPELINE CHOICE ──────────────────────────────────────────────────

/**
 * Decides how a clip's frames are assembled. The decision is pure (no I/O, no
 * clock), so it is cheap to call per export.
 *
 * When [framed] is false the clip's transform is ignored. A trim always re-encodes;
 * otherwise a clip with no transform, or one that only rotates, is remuxed, and
 * anything else (crop, angle, horizontal flip) is re-encoded.
 */
fun exportPlan(frame: ExportFrame, trim: RunTrim?, framed: Boolean = true): ExportPlan {
    // When framed is false, shown is null even for a transformed clip, so without a trim it falls
    // through to a remux with zero quarter-turns.
    val shown = frame.frame?.canonical()?.takeIf { framed }
    return when {
        // Trim keeps only a sub-range, which only the re-encode path can produce.
        trim != null -> ExportPlan.Encode(shown, trim, frame)
        // Zero quarter-turns, so the remux leaves orientation as recorded.
        shown == null -> ExportPlan.Remux(0)
        shown.crop == null && shown.angle == 0 && !shown.flipH ->
            ExportPlan.Remux(shown.rotation)   // orientation only, no zoom
        else -> ExportPlan.Encode(shown, null, frame)
    }
}

/**
 * Turns this remux plan into a re-encode that burns its quarter-turns into the
 * pixels instead of only the container.
 */
fun ExportPlan.Remux.burnt(frame: ExportFrame): ExportPlan.Encode =
    ExportPlan.Encode(
        frame = ClipFrame(quarterTurns, null),
        trim = null,
        resolved = frame,
    )
