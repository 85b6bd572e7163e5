package video.pose.app.ui.album

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipTrims
import video.pose.app.album.TrimKey
import video.pose.app.album.normalizePictureAngle
import video.pose.app.ui.GhostButton
import video.pose.app.ui.album.player.ClipTrimsFrameStore
import video.pose.app.ui.album.player.FlipPalette
import video.pose.app.ui.album.player.FrameNotSavedEffect
import video.pose.app.ui.album.player.FrameSaveTimeoutMs
import video.pose.app.ui.album.player.FrameToolNav
import video.pose.app.ui.album.player.RotatePalette
import video.pose.app.ui.album.player.ToolsUndoTarget
import video.pose.app.ui.album.player.UndoResult
import video.pose.app.ui.album.player.frameUndoConflictText
import video.pose.app.ui.album.player.frameUndoneText
import video.pose.app.ui.album.player.toolsUndoTarget
import video.pose.app.ui.album.player.undoFrame
import video.pose.app.ui.album.player.commitFrameScreen
import video.pose.app.ui.album.player.frameToolChanged
import video.pose.app.ui.album.player.noticeText
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The clip player's frame tools for one take ([key] on [trims]): the menu's Flip toggles the kept frame's mirror at once
 * ([flippedFrame]); its Crop opens the frame editor (ratio chips, [RotatePalette], [FlipPalette] under [FrameToolNav]),
 * whose Done keeps the draft through [commitFrameScreen]; the rotate palette's fine angle opens [PictureAngleSheet],
 * which keeps the picture's angle in the take's frame as it is set; the menu's Undo undoes the last of them ([undo]). [kept] is the frame the take wears (its own, else
 * the camera's rotation), which the stage shows through [shown].
 */
internal class PlayerFrameTools(
    private val trims: ClipTrims,
    val key: TrimKey,
    private val scope: CoroutineScope,
    private val say: (String) -> Unit,
) {
    val store = ClipTrimsFrameStore(trims, { frameFor(trims, it) }, { trims.pullFrames() }, { true })
    internal var keptState: State<ClipFrame?> = mutableStateOf(null)
    val kept: ClipFrame? get() = keptState.value?.canonical()
    var menu by mutableStateOf(false)
    /** The frame editor's draft and the frame it opened on; null while the editor is closed. */
    var draft by mutableStateOf<FrameDraft?>(null)
    var opened by mutableStateOf<ClipFrame?>(null)
        private set
    var busy by mutableStateOf(false)
    var angleOpen by mutableStateOf(false)
    var anglePreview by mutableStateOf<Float?>(null)
    var angleFailure by mutableStateOf<String?>(null)

    /** What the stage shows: the editor's draft while it is open, the picture angle as it is dragged. */
    val shown: ClipFrame?
        get() {
            val frame = draft?.frame() ?: kept
            val preview = anglePreview ?: return frame
            return (frame ?: ClipFrame(0, null)).copy(angle = pictureAngle(preview)).canonical()
        }

    fun openCrop() {
        opened = kept
        draft = FrameDraft.of(kept)
    }

    fun flip() = save(kept, FrameDraft.of(flippedFrame(kept))) {}

    fun done() {
        val d = draft ?: return
        save(opened, d) { draft = null }
    }

    private fun save(from: ClipFrame?, to: FrameDraft, closed: () -> Unit) {
        busy = true
        scope.launch {
            try {
                // A save that neither lands nor fails within the time is reported as not saved.
                val outcome = withTimeoutOrNull(FrameSaveTimeoutMs) { commitFrameScreen(key, from, to, store.undo, store, kept) }
                if (outcome == null) say(t("Could not save. Try again.", "未能保存，请重试"))
                else { outcome.noticeText()?.let(say); closed() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say(t("Could not save. Try again.", "未能保存，请重试"))
            } finally {
                busy = false
            }
        }
    }

    /** Undoes the take's last frame edit, which the store writes back (to the server too); the outcome is said. */
    fun undo() {
        busy = true
        scope.launch {
            try {
                when (undoFrame(store.undo, store)) {
                    UndoResult.UNDONE, UndoResult.UNDONE_UNOWNED -> say(frameUndoneText())
                    UndoResult.CONFLICT -> say(frameUndoConflictText())
                    UndoResult.FAILED -> say(t("Could not save. Try again.", "未能保存，请重试"))
                    UndoResult.EMPTY -> Unit
                }
            } finally {
                busy = false
            }
        }
    }

    fun openAngle() {
        angleFailure = null
        anglePreview = (draft?.angle ?: kept?.angle ?: 0).toFloat()
        angleOpen = true
    }

    /** Keeps [degrees] as the angle of the take's frame (an angle-only write), and of the open draft. */
    fun commitAngle(degrees: Float) {
        val angle = pictureAngle(degrees)
        anglePreview = angle.toFloat()
        angleFailure = null
        scope.launch {
            try {
                trims.setFrame(key, (frameFor(trims, key) ?: kept ?: ClipFrame(0, null)).copy(angle = angle).canonical(), angleOnly = true)
                draft = draft?.copy(angle = angle)
                opened = opened?.let { it.copy(angle = angle).canonical() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                angleFailure = t("Could not save. Try again.", "未能保存，请重试")
            }
        }
    }

    fun closeAngle() {
        angleOpen = false
        anglePreview = null
    }
}

/** A picture angle in whole degrees, within a frame's range. */
private fun pictureAngle(degrees: Float): Int =
    normalizePictureAngle(degrees).roundToInt().coerceIn(ClipFrame.MIN_ANGLE, ClipFrame.MAX_ANGLE)

/** The frame tools of [cameraId]'s take of [key], following the frame it wears in [trims]. */
@Composable
internal fun rememberPlayerFrameTools(trims: ClipTrims, key: ClipKey, cameraId: String, startedMs: Long?, say: (String) -> Unit): PlayerFrameTools {
    val scope = rememberCoroutineScope()
    val tools = remember(trims, key, cameraId) { PlayerFrameTools(trims, TrimKey(key, cameraId), scope, say) }
    val frames = remember(trims) { ClipFrames(trims.trims, trims.cameraRotations) }
    tools.keptState = remember(frames, key, cameraId, startedMs) { frames.of(key, cameraId, startedMs) }
        .collectAsStateWithLifecycle(frames.now(key, cameraId, startedMs))
    FrameNotSavedEffect(tools.store, say)
    return tools
}

/**
 * Places the picture the way [frame] frames it in a box of [size]: its crop fitted to the box, turned by its quarter
 * turns and level angle, mirrored last when flipped. Without the video's [aspect] the picture is taken to fill the box.
 */
internal fun Modifier.framedPicture(frame: ClipFrame?, aspect: Float?, size: IntSize): Modifier {
    if (frame == null || size.width <= 0 || size.height <= 0) return this
    val fit = playerFrameTransform(frame, aspect ?: (size.width.toFloat() / size.height), size, trimming = false) ?: return this
    // A mirror after the turn is the mirror before the opposite turn, which is the order the layer applies them in.
    val mirror = if (frame.flipH) -1f else 1f
    return graphicsLayer {
        scaleX = fit.scale * mirror
        scaleY = fit.scale
        rotationZ = (fit.rotationZ + frame.angle) * mirror
        translationX = fit.translationX * mirror
        translationY = fit.translationY
    }
}

/**
 * The player's ⋮ menu ([LegacyPlayerMenu]) with the frame editor and the picture angle sheet it opens: the video
 * document ([onDocument], offered when [document]), Crop, Flip and Share & export ([onShare]).
 */
@Composable
internal fun PlayerFrameMenu(tools: PlayerFrameTools, pictureAspect: Float, document: Boolean, onDocument: () -> Unit, onShare: () -> Unit,
    drawing: Boolean = false) {
    if (tools.menu) Column(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter)) {
        LegacyPlayerMenu(
            playerMenuRows(captions = false, document = document, share = true, delete = false, flip = true, crop = true),
            close = { tools.menu = false }, captionsLabel = "", captionsSub = null, onCaptions = {},
            onDocument = onDocument, loopEnabled = false, onLoop = {}, onShare = onShare, targetEnabled = false, onTarget = {},
            onCopyToDemos = {}, onExportMarks = {}, onDelete = {},
            onCrop = { tools.openCrop() }, onFlip = { tools.flip() },
        )
        // The tools' Undo acts on the take's last frame edit (a crop, flip or turn) unless a drawing with strokes is open,
        // whose own toolbar undoes it.
        if (toolsUndoTarget(drawing, tools.store.undo.canUndo(tools.key)) == ToolsUndoTarget.FRAME) {
            GhostButton(t("Undo", "撤销"), { tools.menu = false; tools.undo() }, enabled = !tools.busy)
        }
    }
    tools.draft?.let { draft ->
        Column(Modifier.fillMaxWidth()) {
            FrameToolNav(t("Crop", "裁剪画面"), doneEnabled = frameToolChanged(tools.opened, draft), enabled = !tools.busy,
                onCancel = { tools.draft = null }, onDone = { tools.done() })
            Row(Modifier.padding(horizontal = Pose.gutter)) {
                FramePreset.entries.forEach { preset ->
                    GhostButton(preset.label.ifEmpty { t("Free", "自由") }, { tools.draft = draft.preset(preset, pictureAspect) },
                        enabled = !tools.busy)
                }
                GhostButton(t("Whole picture", "完整画面"), { tools.draft = draft.reset() }, enabled = !tools.busy && draft.resettable)
            }
            RotatePalette(draft, enabled = !tools.busy, angleEnabled = true, onDraft = { tools.draft = it }, onFineAngle = { tools.openAngle() })
            FlipPalette(draft, enabled = !tools.busy, onDraft = { tools.draft = it })
        }
    }
    if (tools.angleOpen) PictureAngleSheet(
        tools.anglePreview ?: 0f, enabled = true, failure = tools.angleFailure,
        onPreview = { tools.anglePreview = it }, onCommit = { tools.commitAngle(it) }, onReset = { tools.commitAngle(0f) },
        onDismiss = { tools.closeAngle() },
    )
}
