package video.pose.app.ui.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/*
 * Voice search card backed by a [MediaRecogniser]: mic, level bars, live partial
 * transcript, and a search on end.
 */

/** Twelve weighted bars that stand up as the speaker gets louder. */
private val BAR_SHAPE = floatArrayOf(0.4f, 0.7f, 0.5f, 0.9f, 1.0f, 0.8f, 1.0f, 0.6f, 0.9f, 0.5f, 0.7f, 0.4f)

/** True where the platform can transcribe speech. */
fun mediaVoiceAvailable(context: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

/**
 * Owns the mic-permission flow for a screen that has a mic button.
 *
 * The gate's open flag decides whether to show the card; its request action
 * opens it immediately when the permission is held, otherwise raises the standard
 * system prompt and opens the card only once it is granted.
 */
@Composable
internal fun rememberMediaVoiceGate(): MediaVoiceGate {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // A denial leaves the card closed and shows nothing.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) open = true
    }
    return MediaVoiceGate(
        open,
        {
            // Checked on every request, since the permission can be revoked while the screen is
            // alive.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                open = true
            } else {
                ask.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        { open = false },
    )
}

/**
 * The listening card for one screen. When listening ends it passes the trimmed
 * transcript to `onResult`, unless nothing was heard or the listen was cancelled,
 * and then closes.
 */
@Composable
internal fun MediaVoiceCard(
    recogniser: () -> MediaRecogniser,
    onResult: (String) -> Unit,
    onClose: () -> Unit,
) {
    val state = remember { MediaVoiceState() }
    // The factory runs once per card. Recomposition keeps the same recogniser.
    val engine = remember { recogniser() }
    val finish = rememberVoiceFinish(state, engine, onResult, onClose)
    VoiceEffects(state, engine, finish)
    // Back closes the card and cancels the listen rather than popping the screen.
    BackHandler { finish(null) }
    // The mic stops the engine but does not finish. The recogniser's final or ended callback then
    // runs the search, while dismiss cancels it with null.
    VoiceCardBody(
        partial = state.partial,
        level = state.level,
        onStop = engine::stop,
        onDismiss = { finish(null) },
    )
}

/**
 * Once-only: a later final result, end or cancel can't re-fire the search or
 * call back into a card that is already gone.
 */
@Composable
private fun rememberVoiceFinish(
    state: MediaVoiceState,
    engine: MediaRecogniser,
    onResult: (String) -> Unit,
    onClose: () -> Unit,
): (String?) -> Unit {
    // Finish is captured by the effect, which is keyed only on the engine. Reading the callbacks
    // through updated state makes it call the latest onResult and onClose, not the ones from the
    // first composition.
    val result by rememberUpdatedState(onResult)
    val close by rememberUpdatedState(onClose)
    // Once-only guard. Destroying the engine before the callbacks stops any later recogniser event
    // from reaching a closed card. A blank transcript skips the search, but close still runs on
    // every path.
    return { text: String? ->
        if (!state.finished) {
            state.finished = true
            engine.destroy()
            if (!text.isNullOrBlank()) result(text.trim())
            close()
        }
    }
}

@Composable
private fun VoiceEffects(
    state: MediaVoiceState,
    engine: MediaRecogniser,
    finish: (String?) -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the engine, which is remembered, so the listen starts once per card and not on
    // recomposition.
    DisposableEffect(engine) {
        engine.start(AppLanguage.locale, voiceEvents(state, finish))
        // Leaving the app ends the listen and closes the card without searching.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) finish(null)
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Covers the card leaving composition without finish having run, for example when the
            // parent drops it. Finish may already have destroyed the engine.
            engine.destroy()
        }
    }
}

/** Routes the recogniser's callbacks into the card's state and the once-only finish. */
private fun voiceEvents(state: MediaVoiceState, finish: (String?) -> Unit) = object : MediaSpeechEvents {
    override fun onLevel(level: Float) { state.level = level }
    override fun onPartial(text: String) { state.partial = text }
    override fun onFinal(text: String) { finish(text) }
    // When listening ends without a final result, the last partial stands in for it. A blank
    // partial becomes null, so nothing is searched.
    override fun onEnded() { finish(state.partial.takeIf { it.isNotBlank() }) }
}

/**
 * The bottom sheet itself, over a scrim; tapping the scrim dismisses the card.
 */
@Composable
fun VoiceCardBody(partial: String, level: Float, onStop: () -> Unit, onDismiss: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Box(modifier = Modifier.fillMaxSize()) {
        // The scrim absorbs taps so the screen below can't be touched. A null indication avoids a
        // full-screen ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Pose.colors.scrim)
                .clickable(interactionSource = interaction, indication = null, onClick = onDismiss),
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Pose.surface)
                .navigationBarsPadding()
                .padding(horizontal = Pose.gutter, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A placeholder in the secondary colour shows until the first partial arrives.
            Text(
                text = partial.ifEmpty { "…" },
                color = if (partial.isEmpty()) Pose.textSecondary else Pose.textPrimary,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            )
            LevelBars(level)
            MicButton(onStop)
            Text(
                text = t("Searches when you stop · tap to end", "说完自动搜索 · 轻点停止"),
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun LevelBars(level: Float) {
    val color = Pose.primary
    Canvas(modifier = Modifier.fillMaxWidth().height(36.dp)) {
        val w = 4.dp.toPx()
        val gap = 5.dp.toPx()
        // Twelve 4dp bars with eleven 5dp gaps come to 103dp, centred across the width.
        val total = BAR_SHAPE.size * w + (BAR_SHAPE.size - 1) * gap
        var x = (size.width - total) / 2f
        for (shape in BAR_SHAPE) {
            // A small floor so the row never reads as empty before the first sample.
            val h = (6.dp.toPx() + (size.height - 6.dp.toPx()) * shape * (0.75f * level + 0.25f))
                .coerceAtMost(size.height)
            val top = (size.height - h) / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(x, top),
                size = Size(w, h),
                cornerRadius = CornerRadius(w / 2f),
            )
            x += w + gap
        }
    }
}

@Composable
private fun MicButton(onClick: () -> Unit) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(92.dp)
            .clip(CircleShape)
            .background(Pose.recordWell)
            .border(1.5.dp, Pose.recordDot, CircleShape),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Pose.recordDot)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = t("Stop", "停止") },
        ) {
            // The parent's semantics already label this as Stop.
            Icon(Icons.Rounded.Mic, contentDescription = null, tint = Pose.onRecord, modifier = Modifier.size(32.dp))
        }
    }
}
