/*
 * Lays out the record control as a column: an upper weighted box holding the optional timer slot,
 * the record button, and a lower weighted, scrollable column of captions and actions. The button's
 * click target, glyph and enabled flag all come from state.button, and the remote face drives its
 * recording ring and countdown. The captions are either the given list or lines built from the
 * state, reading the live readings inside RecordCaptions. The names of phones still being prepared
 * appear only after PREPARE_SILENT_MS without an answer, tracked by a timer in unanswered.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.rider.RiderControl
import video.pose.app.ui.GhostButton
import video.pose.app.ui.RecordButton
import video.pose.app.ui.RecordGlyph
import video.pose.app.ui.narrow
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** How long phones may stay silent while being prepared before the caption names them. */
internal const val PREPARE_SILENT_MS = 10_000L

/** The record button with an optional timer slot above it and the captions and actions below it. */
@Composable
internal fun RecordArea(
    state: HomeState,
    onRecord: () -> Unit,
    onEnd: () -> Unit,
    onStopWaiting: () -> Unit,
    modifier: Modifier = Modifier,
    captionGap: Dp = 10.dp,
    /** Optional action shown as a button below the captions, handled by [onChoose]. */
    choose: ChooseAction? = null,
    onChoose: (ChooseAction) -> Unit = {},
    /** Called with the local link warning when it is tapped. */
    onLocalLink: (LocalLinkWarning) -> Unit = {},
    /** When present, shown instead of the captions built from the state. */
    captions: List<Pair<String, Boolean>>? = null,
    /** Record button diameter. */
    diameter: Dp = 148.dp,
    /** Optional slot drawn above the record button. */
    timer: (@Composable () -> Unit)? = null,
    /** Live state read only by the captions, so its changes recompose only them. */
    readings: State<HomeState>? = null,
) {
    val remote = state.remote
    // This is called on every recomposition of RecordArea so its remembered flag and timer keep
    // their state. It yields an empty list until the preparing phones have been silent for ten
    // seconds.
    val unansweredPeers = unanswered(state.preparing)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This box and the caption column both take weight 1f, so they split the spare height
        // equally and the button sits in the middle. The timer is bottom-aligned so it rests just
        // above the button.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            if (timer != null) {
                Box(
                    modifier = Modifier.padding(bottom = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    timer()
                }
            }
        }

        // Only REC starts a recording; every other action goes to onEnd. NONE never reaches onEnd
        // because it disables the button below.
        val onClick = if (state.button == RecordAction.REC) onRecord else onEnd
        // For example, CANCEL shows the countdown glyph, while STOP_AGAIN and CLEAR both fall back
        // to the neutral glyph.
        val glyph = when (state.button) {
            RecordAction.NONE, RecordAction.REC -> RecordGlyph.DOT
            RecordAction.CANCEL -> RecordGlyph.COUNTDOWN
            RecordAction.STOP -> RecordGlyph.SQUARE
            RecordAction.STOP_AGAIN, RecordAction.CLEAR -> RecordGlyph.NEUTRAL
        }
        val label = label(state.button)
        // NONE is the only action that disables the button.
        val active = state.button != RecordAction.NONE
        // The button is marked as observed only when the remote face is Recording and its current
        // flag is set.
        val recording = remote is Face.Recording && remote.current
        // This is null unless the remote face is a Countdown, so no countdown seconds are passed
        // in any other case.
        val countingRemote = remote as? Face.Countdown

        RecordButton(
            onClick = onClick,
            glyph = glyph,
            label = label,
            enabled = active,
            diameter = diameter,
            observed = recording,
            countdown = countingRemote?.seconds,
        )

        // Scrolling keeps a long set of captions and actions inside its half of the space instead
        // of pushing the button.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(captionGap))

            RecordCaptions(
                state = state,
                captions = captions,
                unanswered = unansweredPeers,
                readings = readings,
            )

            val stopping = stopping(state.button)
            val localLinkWarning = if (stopping) {
                // remember has no key here, so the warning seen when stopping began is held while
                // this branch stays composed. If the warning clears in the middle of a stop, the
                // old text remains; leaving the branch discards it, and the next stop captures it
                // afresh.
                remember { state.localLinkWarning }
            } else {
                state.localLinkWarning
            }
            if (localLinkWarning != null) {
                Spacer(Modifier.height(4.dp))
                // While stopping, the warning is shown but does not respond to taps.
                val warningClick: Modifier = if (stopping) {
                    Modifier
                } else {
                    // Keying on the warning and the callback keeps the lambda's identity stable,
                    // so the clickable modifier is not rebuilt on every recomposition.
                    val open = remember(localLinkWarning, onLocalLink) {
                        { onLocalLink(localLinkWarning) }
                    }
                    Modifier.clickable(onClick = open)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(warningClick)
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = copy(localLinkWarning),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Pose.textSecondary,
                    )
                }
            }

            // The button and the note under it appear together and only when canStopWaiting is
            // set.
            if (state.canStopWaiting) {
                Spacer(Modifier.height(8.dp))
                GhostButton(
                    label = t("Stop waiting", "停止等待"),
                    onClick = onStopWaiting,
                    modifier = Modifier.heightIn(min = Pose.buttonHeight),
                )
                Text(
                    text = t(
                        "Ends this session so you can choose another phone. Whether it stopped recording stays unknown.",
                        "结束此会话后可以选择另一台手机。它是否已停止录制未知。",
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    color = Pose.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The last refused command, shown in the warning color.
            val refusal = state.refusal
            if (refusal != null) {
                Text(
                    text = copy(refusal),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    color = Pose.warning,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            if (choose != null) {
                Spacer(Modifier.height(10.dp))
                // The choose button fills the width up to a 320 dp cap.
                Box(modifier = Modifier.widthIn(max = 320.dp), contentAlignment = Alignment.TopStart) {
                    // This is remembered for the same reason as the warning's click handler: a
                    // stable lambda across recompositions.
                    val doChoose = remember(choose, onChoose) { { onChoose(choose) } }
                    GhostButton(
                        label = chooseLabel(choose),
                        onClick = doChoose,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = Pose.buttonHeight),
                    )
                }
            }
        }
    }
}

/**
 * The phones still being prepared, but only once they have stayed silent for [PREPARE_SILENT_MS];
 * an empty list until then.
 */
@Composable
private fun unanswered(preparing: List<String>): List<String> {
    // The key is only whether the list is non-empty, so a change in which phones are preparing
    // does not restart the timer.
    val waiting = preparing.isNotEmpty()
    // remember(waiting) resets the flag to false each time waiting flips, so each new round of
    // preparing starts unnamed again.
    var silent by remember(waiting) { mutableStateOf(false) }
    // The effect shares the key, so flipping waiting cancels a delay in progress. For example, if
    // preparing becomes ["A"] and stays for 10 s, silent turns true; if it empties after 4 s, the
    // delay is abandoned.
    LaunchedEffect(waiting) {
        if (!waiting) return@LaunchedEffect
        delay(PREPARE_SILENT_MS)
        silent = true
    }
    // Once silent is set, this returns the current list, not the one present when the timer
    // started.
    return if (silent) preparing else emptyList()
}

/**
 * Draws one Text per line; each line pairs its text with an attention flag that selects the
 * warning color.
 */
@Composable
private fun RecordCaptions(
    state: HomeState,
    captions: List<Pair<String, Boolean>>?,
    unanswered: List<String>,
    readings: State<HomeState>?,
) {
    // Prefer the narrowed live readings over the passed state.
    val shown = readings?.narrow(::recordCaptionState)?.value ?: state
    val remote = shown.remote
    // A given caption list replaces all of the built lines.
    val lines = captions ?: buildList {
        // The recording summary comes first, then the faces, then the phones still awaited.
        shown.recordingSummary?.let { add(it to false) }
        // distinct drops the hint when it equals the remote face, and listOfNotNull skips
        // whichever is null. Blocked, Failed and RecRefused faces are flagged for attention.
        listOfNotNull(remote, shown.hint).distinct().forEach { face ->
            add(
                copy(face) to (
                    face is Face.Blocked ||
                        face is Face.Failed ||
                        face is Face.RecRefused
                    ),
            )
        }
        // waitingFor from the state takes precedence; the silent list is used only when it is
        // empty. No line is added when both lists are empty.
        shown.waitingFor.ifEmpty { unanswered }.takeIf { it.isNotEmpty() }?.let {
            add(waitingForCopy(it) to false)
        }
    }

    // Each caption is cut to two lines and ends with an ellipsis when longer.
    lines.forEach { (text, attention) ->
        Text(
            text = text,
            color = if (attention) Pose.warning else Pose.textSecondary,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
