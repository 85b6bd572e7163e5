/*
 * Narrows a shared TalkModel state into smaller derived states, so each composable recomposes only
 * when its own slice changes structurally. talkSelect wraps a selector in derivedStateOf with
 * structural equality and reads the newest selector through rememberUpdatedState.
 * rememberTalkPageModel chains two selections, so rows are remapped only when the rows list
 * changes and live voice and presence fields are blanked. The state composables build reduced
 * TalkModel values and pass them to the typing line and the message info sheet.
 */
package video.pose.app.ui.talk

import video.pose.app.ui.t
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose

@Composable
internal fun <T, R> State<T>.talkSelect(
    key: Any? = Unit,
    select: (T) -> R,
): State<R> {
    val latestSelect = rememberUpdatedState(select)
    // Keyed on the source state and key only, so a fresh selector lambda on each recomposition
    // does not rebuild the derived state.
    return remember(this, key) {
        derivedStateOf(structuralEqualityPolicy()) { latestSelect.value(this@talkSelect.value) }
    }
}

/**
 * Returns the same instance when all three voice fields are already clear, and copies only when at
 * least one is set.
 */
internal fun talkPageRow(row: TalkRow): TalkRow =
    if (row.voiceHeldChunks == null && row.voiceTotalChunks == null && !row.voiceDeferred) {
        row
    } else {
        row.copy(
            voiceHeldChunks = null,
            voiceTotalChunks = null,
            voiceDeferred = false,
        )
    }

/**
 * Blanking these presence fields makes two models that differ only in who is talking, playing or
 * typing compare equal.
 */
internal fun talkPageModel(
    model: TalkModel,
    rows: List<TalkRow> = model.rows.map(::talkPageRow),
): TalkModel = model.copy(
    rows = rows,
    talkingIds = emptySet(),
    joinedVoiceIds = emptySet(),
    playingVoiceId = null,
    readPositions = emptyMap(),
    typingUntil = emptyMap(),
)

@Composable
internal fun rememberTalkPageModel(source: State<TalkModel>): State<TalkModel> {
    val rows = source.talkSelect { model -> model.rows }
    // Keyed on the rows selection, so the map runs again only after the rows list itself changes.
    val pageRows = remember(rows) {
        derivedStateOf(structuralEqualityPolicy()) { rows.value.map(::talkPageRow) }
    }

    return source.talkSelect { model -> talkPageModel(model, pageRows.value) }
}

internal fun talkVoiceFacts(
    model: TalkModel,
    id: String,
): TalkVoiceFacts = TalkVoiceFacts(
    live = id in model.talkingIds,
    playing = id == model.playingVoiceId,
    joinedMid = id in model.joinedVoiceIds,
)

/** Own rows that carry a server seq, as id to seq pairs. */
internal fun talkOwnSeqs(rows: List<TalkRow>): List<Pair<String, Long>> =
    rows.filter { row -> row.own }.mapNotNull { row ->
        row.serverSeq?.let { seq -> row.id to seq }
    }

/** The listen line: empty while listen is off, a dot-led label while it is open. */
internal fun listenStateLabel(model: TalkModel): String = when {
    // Listen being off wins over an interrupted flag, giving an empty label, which TalkListenLine
    // renders as nothing.
    !model.listen -> ""
    model.listenInterrupted -> t("Listening paused", "收听已暂停")
    else -> "\u25cf " + t("Listening", "正在收听")
}

@Composable
internal fun TalkListenLine(source: State<TalkModel>) {
    val label by source.talkSelect { model -> listenStateLabel(model) }
    if (label.isEmpty()) return

    Text(
        label,
        Modifier
            .padding(horizontal = Pose.gutter)
            .heightIn(min = 28.dp)
            .wrapContentHeight(),
        color = if (label.startsWith("\u25cf")) Pose.success else Pose.textSecondary,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun TalkTypingStateLine(source: State<TalkModel>) {
    // Carries only members and typingUntil, so changes to any other model field leave this
    // selection equal.
    val typingModel by source.talkSelect { model ->
        TalkModel(members = model.members, typingUntil = model.typingUntil)
    }
    TalkTypingLine(typingModel)
}

@Composable
internal fun TalkMessageInfoStateSheet(
    row: TalkRow,
    source: State<TalkModel>,
    onDismiss: () -> Unit,
) {
    val infoModel by source.talkSelect { model ->
        TalkModel(
            selfId = model.selfId,
            members = model.members,
            readPositions = model.readPositions,
            messageStatus = model.messageStatus,
        )
    }
    TalkMessageInfoSheet(row, infoModel, onDismiss)
}
