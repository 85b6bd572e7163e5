package video.pose.app.ui.album

import android.content.Context

import video.pose.app.album.AlbumClips

/**
 * The environment the share-row builders read — the player's share-relevant state, held
 * by delegation to [PlayerShareModel] rather than copied one property per field.
 */
internal class PlayerShareEnv(
    val source: AlbumClips,
    val model: PlayerShareModel,
    /** The sharing engine. */
    val sharing: ClipSharing,
    /** The gallery engine. */
    val gallery: ClipGallery,
    val context: Context,
    val framed: Boolean,
    val trimmed: Boolean,
) {
    /**
     * Each read goes through to model rather than to a copy taken at construction, and model is a
     * val, so these always reflect the same model.
     */
    val key by model::key
    val playingCamera by model::camera
    val shownCopy by model::shownCopy
    val originalAngle by model::originalAngle
    val remoteOriginal by model::remoteOriginal
    val linkTarget by model::linkTarget
    val onShareLink by model::onShareLink
}
