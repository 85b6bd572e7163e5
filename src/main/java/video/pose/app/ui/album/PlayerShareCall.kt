package video.pose.app.ui.album

import android.content.Context

import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip

/**
 * The arguments the share row needs, gathered so they are read from one place instead of fourteen
 * loose parameters. This only carries data.
 */
class PlayerShareCall(
    val model: PlayerShareModel,
    val source: AlbumClips,
    /** The sharing engine. */
    val sharing: ClipSharing,
    /** The gallery engine. */
    val gallery: ClipGallery,
    val context: Context,
    val framed: Boolean,
    val trimmed: Boolean,
    /** Whether the pick-channel sheet is open, and its setter. */
    val sheetOpen: Boolean,
    val setSheet: (Boolean) -> Unit,
    /** Sends a clip to Talk; null when not offered. */
    val onSendToTalk: ((Clip, String, (String) -> Unit) -> Unit)?,
    /** Receives share-channel feedback. */
    val onNotice: (String) -> Unit,
    /** The workout-package and CSV share rows, or null when absent. */
    val demosRow: (() -> Unit)?,
    val csvRow: (() -> Unit)?,
    val onBack: () -> Unit,
)
