package video.pose.app.album

/**
 * The framing a camera's picture wears in a clip: the clip's own frame when it has one, else the
 * camera's rotation for a live capture started at or after the rotation was set (or of unknown
 * start); imports and clips of unknown provenance keep their picture as it is.
 */
fun effectiveFrame(
    own: ClipFrame?,
    rotation: CameraRotation?,
    clipStartMs: Long?,
    imports: Boolean?,
    notUploaded: Boolean = false,
): ClipFrame {
    if (own != null) return own
    val applies = rotation != null && imports == false && (clipStartMs == null || clipStartMs >= rotation.setAtMs)
    return ClipFrame(if (applies) rotation.rotation else 0, null)
}
