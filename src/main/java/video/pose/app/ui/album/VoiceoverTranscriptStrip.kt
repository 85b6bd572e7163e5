/*
 * Shows a live transcript row for a single voiceover, plus an optional translation line beneath
 * it. The component asks the transcripts controller to process the voiceover only while it is
 * active and the screen is resumed. It asks the translations controller to show this source only
 * once the transcript is READY. Both controllers are stopped whenever the lifecycle leaves RESUMED
 * or the effect keys change. Results come back through each controller's items flow, keyed by the
 * source's key, and are rendered in a column.
 */
package video.pose.app.ui.album

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import video.pose.app.album.VoiceoverKey
import video.pose.app.speech.SpeechSource
import video.pose.app.speech.SpeechStatus
import video.pose.app.speech.SpeechTranscriptRow
import video.pose.app.speech.SpeechTranscriptsController
import video.pose.app.speech.TalkTranslationStatus
import video.pose.app.speech.VoiceoverTranslationsController
import video.pose.app.ui.t

@Composable
internal fun VoiceoverTranscriptStrip(
    controller: SpeechTranscriptsController?,
    voiceover: VoiceoverKey?,
    active: Boolean,
    onCopy: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    translations: VoiceoverTranslationsController? = null
) {
    // With no controller or no voiceover, the strip renders nothing and starts no effects.
    val ctrl = controller ?: return
    val key = voiceover ?: return
    // The source is rebuilt only when the key changes, and its key is what looks up entries in
    // both items maps.
    val source = remember(key) {
        SpeechSource.Voiceover(key.riderId, key.sessionId, key.runId, key.id)
    }
    val items by ctrl.items.collectAsState()

    // Open only while this voiceover is the active replay; close on any deactivation.
    val activeNow = rememberUpdatedState(active)
    // The `rememberUpdatedState` holder lets `derivedStateOf` see each new `active` value without
    // recreating the derived state. For example, when `active` flips from true to false, the value
    // changes from a one-element list to an empty list.
    val desired = remember(ctrl, source) {
        derivedStateOf { if (activeNow.value) listOf(source) else emptyList() }
    }
    val lifecycle = LocalLifecycleOwner.current
    // `distinctUntilChanged` means a recomposition with the same `active` value sends nothing to
    // the controller. An empty list calls `stop`, and a non-empty list calls `setVisible`. The
    // `finally` block releases the controller on pause or disposal, and the next resume replays
    // the current value.
    LaunchedEffect(ctrl, source, lifecycle) {
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                snapshotFlow { desired.value }
                    .distinctUntilChanged()
                    .collect { sources ->
                        if (sources.isEmpty()) ctrl.stop() else ctrl.setVisible(sources)
                    }
            } finally {
                // Stop when leaving RESUMED or when the effect is cancelled.
                ctrl.stop()
            }
        }
    }

    val context = LocalContext.current
    // Keying on `source.key` resets the fold state when the strip switches to a different
    // voiceover.
    var folded by remember(source.key) { mutableStateOf(false) }
    val item = items[source.key]
    val transcriptReady = item?.status == SpeechStatus.READY

    // Pull the translation into view only once this line's transcript is ready and the strip is active.
    if (translations != null) {
        // Because `transcriptReady` and `active` are keys, a change in either restarts the effect.
        // When either is false, the effect returns immediately, so `show` is never called.
        // Otherwise `show` runs, the effect suspends until it is cancelled or paused, and then
        // `stop` runs.
        LaunchedEffect(translations, source, transcriptReady, active, lifecycle) {
            if (!transcriptReady || !active) return@LaunchedEffect
            lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                try {
                    translations.show(source)
                    awaitCancellation()
                } finally {
                    translations.stop()
                }
            }
        }
    }
    // When there is no translations controller, a remembered empty flow gives `collectAsState` a
    // stable source, so `translation` is always null.
    val translationItems = remember(translations) { translations?.items ?: MutableStateFlow(emptyMap()) }
    val translated by translationItems.collectAsState()
    val translation = translated[source.key]
    // Show the translation only once both the transcript and its translation are ready.
    val translationLine = translation?.takeIf { transcriptReady && it.status == TalkTranslationStatus.READY }?.text

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SpeechTranscriptRow(
            item = items[source.key],
            folded = folded,
            onToggleFolded = { folded = !folded },
            onCopy = { text ->
                onCopy?.invoke(text) ?: run {
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(ClipData.newPlainText("transcript", text))
                }
            },
            onRetry = { ctrl.retry(source) },
            modifier = Modifier.fillMaxWidth()
        )
        // Translation line below the transcript, hidden while folded.
        if (translationLine != null && !folded) {
            Text(
                text = t("Translation", "译") + "  " + translationLine,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                    .testTag("voiceover-translation"),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
