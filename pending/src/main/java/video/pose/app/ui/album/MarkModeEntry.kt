/*
 * Wraps enterMarkMode as a no-argument callback bound to one clip key and to the screen's mark,
 * draft, player and tool state. Fields are captured at construction and forwarded unchanged on
 * each call. The MutableState holders let enterMarkMode see and change the screen's current
 * values.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchRoom
import video.pose.app.ui.album.player.comments.ComposerController

/** Enters mark mode with the default mark kind and draft. */
internal class MarkModeEntry(
    private val drawStep: ComposerDrawStep,
    private val mark: MarkAffordance,
    private val markToolSeed: MutableState<MarkKind>,
    private val watch: WatchRoom,
    private val syncPage: SyncPageState,
    private val docSheet: MutableState<Boolean>,
    private val reviewError: MutableState<String>,
    private val more: MutableState<Boolean>,
    private val markWanted: MutableState<Boolean>,
    private val key: ClipKey,
    private val wantPlay: MutableState<Boolean>,
    private val player: MutableState<Player?>,
    private val frame: MutableState<ReviewFrame?>,
    private val composerController: MutableState<ComposerController?>,
    private val cameraId: MutableState<String>,
    private val markSession: MutableState<MarkSession?>,
    private val drawState: MutableState<DrawState?>,
    private val liveStroke: MutableState<List<Int>?>,
    private val tool: MutableState<ReviewTool?>,
) : () -> Unit {
    /**
     * Since key is a plain val, a new instance is the only way to enter mark mode for a different
     * clip.
     */
    override fun invoke() {
        // Order matters here: the four MutableState<Boolean> holders (docSheet, more, markWanted,
        // wantPlay) fit each other's slots, so an order slip would still compile.
        enterMarkMode(
            drawStep,
            mark,
            markToolSeed,
            watch,
            syncPage,
            docSheet,
            reviewError,
            more,
            markWanted,
            key,
            wantPlay,
            player,
            frame,
            composerController,
            cameraId,
            markSession,
            drawState,
            liveStroke,
            tool,
        )
    }
}
