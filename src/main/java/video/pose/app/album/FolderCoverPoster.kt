package video.pose.app.album

/**
 * The poster key for a clip shown on a folder cover, or null when the clip is not eligible
 * (hidden, deleted, audio, still recording or importing) or has no angles.
 *
 * Prefers the first angle with a thumbnail, falling back to the first angle.
 */
fun coverPosterKey(clip: Clip): RunPosterKey? {
    // Any one flag excludes the clip; importing counts whenever it is non-null.
    if (clip.hidden || clip.deletedAtMs != null || clip.audio || clip.recording || clip.importing != null) return null
    val angle = clip.angles.firstOrNull { it.thumbnail != null } ?: clip.angles.firstOrNull()
    return angle?.let { RunPosterKey(it.cameraId, clip.key.sessionId, clip.key.runId) }
}
