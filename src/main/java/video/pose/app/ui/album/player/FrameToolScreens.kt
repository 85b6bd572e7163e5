package video.pose.app.ui.album.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Flip
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Rotate90DegreesCw
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow

import video.pose.app.album.ClipFrame
import video.pose.app.album.FrameNotSaved
import video.pose.app.album.FrameSaveOutcomes
import video.pose.app.album.TrimKey
import video.pose.app.ui.t
import video.pose.app.ui.album.ReviewIcon
import video.pose.app.ui.album.FrameDraft
import video.pose.app.ui.theme.Pose

internal const val FrameSaveTimeoutMs = 15_000L

internal fun frameToolTitle(screen: FrameToolScreen): String = when (screen) {
    FrameToolScreen.ROTATE -> t("Rotate", "旋转")
    FrameToolScreen.FLIP -> t("Flip", "翻转")
}

/** Draft with its rotation and fine angle reset. */
internal fun FrameDraft.uprighted(): FrameDraft =
    copy(rotation = 0, angle = 0)

/** The draft's frame as shown by the tool, without its fine angle. */
internal fun frameToolPicture(draft: FrameDraft): ClipFrame? =
    draft.frame()?.withoutAngle()

internal fun frameToolAngle(draft: FrameDraft): Int = draft.angle

/** Quarter turns in degrees, followed by the signed fine angle when it is set. */
internal fun rotateReadout(draft: FrameDraft): String {
    // Kotlin's % keeps the sign of the dividend, so adding 4 before the second % maps negative
    // turns into 0..3. For example, rotation -1 gives 3, shown as 270°.
    val quarter = (draft.rotation % 4 + 4) % 4 * 90
    val angle = draft.angle
    if (angle == 0) return "$quarter°"
    // Negative angles use the typographic minus sign U+2212 rather than a hyphen. For example,
    // rotation 1 with angle -3 reads "90° · −3°".
    return "$quarter° · " + (if (angle > 0) "+$angle" else "\u2212${-angle}") + "°"
}

internal fun FrameDraft.mirrored(): FrameDraft =
    copy(flipH = !flipH)

/** Whether the draft's frame differs from the saved one. */
internal fun frameToolChanged(saved: ClipFrame?, draft: FrameDraft): Boolean =
    saved?.canonical() != draft.frame()

/**
 * Re-base the user's rotate/crop/angle/flip changes onto the current
 * frame. The crop is rebased only when the draft actually changed it.
 */
internal fun rebaseFrame(opened: ClipFrame?, draft: ClipFrame?, current: ClipFrame?): ClipFrame? {
    // A missing frame counts as unrotated and uncropped, so the delta is still defined.
    val o = opened ?: ClipFrame(0, null)
    val d = draft ?: ClipFrame(0, null)
    val c = current ?: ClipFrame(0, null)
    // The user's net quarter-turn change is applied on top of the current rotation. For example,
    // opened 1, draft 2 and current 3 give 4, which wraps to 0.
    val r = ((c.rotation + d.rotation - o.rotation) % 4 + 4) % 4
    var next = c.copy(rotation = r)
    // A whole crop counts the same as no crop, so switching between them is not treated as a crop
    // edit. The current crop is then kept.
    if (d.crop?.takeIf { !it.isWhole } != o.crop?.takeIf { !it.isWhole }) {
        next = next.copy(crop = d.crop)
    }
    // Only fields the draft changed override the current frame. Changes made elsewhere to the
    // other fields survive.
    if (d.angle != o.angle) next = next.copy(angle = d.angle)
    if (d.flipH != o.flipH) next = next.copy(flipH = d.flipH)
    return next.canonical()
}

/** Notice text per outcome, or null when there is nothing to show. */
internal fun FrameToolSave.noticeText(): String? = when (this) {
    // Owned and unowned writes show the same notice. Every other outcome shows nothing.
    FrameToolSave.SAVED,
    FrameToolSave.SAVED_UNTRACKED,
    -> t("Video frame saved for everyone", "视频画面已为所有人保存")

    else -> null
}

/**
 * The whole Done commit: refresh, re-base, apply, classify.
 */
internal suspend fun commitFrameScreen(
    key: TrimKey,
    opened: ClipFrame?,
    draft: FrameDraft,
    undo: FrameUndo,
    store: FrameStore,
    fallback: ClipFrame? = null,
    now: Long = System.currentTimeMillis(),
): FrameToolSave {
    // An unedited draft returns before any refresh or write.
    if (!frameToolChanged(opened, draft)) return FrameToolSave.UNCHANGED
    // A failed refresh is not fatal: the edit is applied onto the local base.
    try {
        store.refresh(key)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Non-fatal: keep the local base.
    }
    val target = draft.frame()
    val base: (ClipFrame?) -> ClipFrame? = base@{ current ->
        if (current != null) return@base current
        // A missing current frame falls back to the canonical fallback.
        fallback?.canonical()
    }
    val result = applyFrameEdit(
        undo,
        store,
        key,
        { current -> rebaseFrame(opened, target, base(current)) },
        now,
        effective = base,
    )
    return when (result) {
        is ApplyResult.Written -> FrameToolSave.SAVED
        ApplyResult.WrittenUnowned -> FrameToolSave.SAVED_UNTRACKED
        ApplyResult.NotWritten -> FrameToolSave.NOT_WRITTEN
    }
}

/** Undoes the most recent frame edit. */
internal suspend fun undoFrame(
    undo: FrameUndo,
    store: FrameStore,
): UndoResult = undoFrameEdit(undo, store).first

/** The frame subscreen top bar: Cancel · title · Done, one height. */
@Composable
internal fun FrameToolNav(
    title: String,
    doneEnabled: Boolean,
    enabled: Boolean,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    // Back is always consumed here, so while disabled it does nothing rather than leaving the
    // screen.
    BackHandler { if (enabled) onCancel() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 4.dp)
            .height(Pose.bar),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReviewIcon(
            Icons.Rounded.Close,
            description = t("Close", "关闭"),
            enabled = enabled,
            onClick = onCancel,
        )
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Pose.textPrimary,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
        TextButton(
            onClick = onDone,
            enabled = doneEnabled && enabled,
            modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 64.dp),
        ) {
            Text(
                t("Done", "完成"),
                color = if (doneEnabled && enabled) Pose.warning else Pose.textDisabled,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@Composable
internal fun RotatePalette(
    draft: FrameDraft,
    enabled: Boolean,
    angleEnabled: Boolean,
    onDraft: (FrameDraft) -> Unit,
    onFineAngle: () -> Unit,
) {
    ToolPalette {
        ReviewIcon(
            Icons.Rounded.Rotate90DegreesCw,
            description = t("Rotate 90°", "旋转 90°"),
            enabled = enabled,
            caption = t("Rotate 90°", "旋转 90°"),
            onClick = { onDraft(draft.rotate()) },
        )
        ReviewIcon(
            Icons.Rounded.Straighten,
            description = t("Fine angle", "微调角度"),
            enabled = enabled && angleEnabled,
            caption = rotateReadout(draft),
            onClick = onFineAngle,
        )
        Spacer(Modifier.weight(1f))
        Separator()
        // Reset is only useful once the draft is turned or angled.
        ReviewIcon(
            Icons.Rounded.RestartAlt,
            description = t("Reset", "重置"),
            enabled = enabled && (draft.rotation != 0 || draft.angle != 0),
            caption = t("Reset", "重置"),
            onClick = { onDraft(draft.uprighted()) },
        )
    }
}

@Composable
internal fun FlipPalette(
    draft: FrameDraft,
    enabled: Boolean,
    onDraft: (FrameDraft) -> Unit,
) {
    ToolPalette {
        ReviewIcon(
            Icons.Rounded.Flip,
            description = t("Flip left ↔ right", "左右翻转"),
            enabled = enabled,
            active = draft.flipH,
            caption = t("Flip left ↔ right", "左右翻转"),
            onClick = { onDraft(draft.mirrored()) },
        )
        Spacer(Modifier.weight(1f))
    }
}

/** Rounded surface strip that hosts a tool's buttons. */
@Composable
private fun ToolPalette(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Pose.surface)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

@Composable
private fun Separator() {
    Box(
        Modifier
            .width(1.dp)
            .height(24.dp)
            .background(Pose.divider),
    )
}

/** The failure line of the frame tools. */
internal fun frameNotSavedText(): String =
    t("Could not save. Try again.", "未能保存，请重试")

/**
 * Listens for this editor's not-saved events: the item's ownership is
 * dropped from the undo stack and the failure line is shown.
 */
internal suspend fun followFrameNotSaved(
    mine: (FrameNotSaved) -> Boolean,
    undo: FrameUndo,
    say: (String) -> Unit,
    events: Flow<FrameNotSaved> = FrameSaveOutcomes.notSaved,
) {
    events.collect { outcome ->
        // Only events written by this editor are handled.
        if (mine(outcome)) {
            // The not-saved event is matched to an undo item by its key.
            undo.dropItem(outcome.key)
            say(frameNotSavedText())
        }
    }
}

@Composable
internal fun FrameNotSavedEffect(store: ClipTrimsFrameStore, say: (String) -> Unit) {
    // The effect is keyed on the store only; say is read through its latest value.
    val latest by rememberUpdatedState(say)
    LaunchedEffect(store) {
        followFrameNotSaved(store::wrote, store.undo, { latest(it) })
    }
}
