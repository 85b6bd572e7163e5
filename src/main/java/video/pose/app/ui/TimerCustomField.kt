package video.pose.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.ui.home.RecordModeCopy
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.VideoChip

/**
 * A typed timer value offered beside the fixed choices: [seconds] is the last one typed, [range]
 * bounds it, [minSec] types it as `minutes : seconds`, and [onSet] keeps a new one.
 */
class TimerCustom(val minSec: Boolean, val range: IntRange, val seconds: Int, val onSet: (Int) -> Unit)

/**
 * The chip naming the countdown and the max length; a tap opens their choices, each with a typed
 * [TimerCustom] value when one is given. A max of 0 is no limit, capped at [maxCapMinutes] when set.
 */
@Composable
fun TimerMenuChip(
    countdownSeconds: Int,
    maxSeconds: Int,
    countdownChoices: List<Int>,
    maxChoices: List<Int>,
    maxCapMinutes: Int?,
    enabled: Boolean,
    onCountdown: (Int) -> Unit,
    onMax: (Int) -> Unit,
    modifier: Modifier = Modifier,
    customCountdown: TimerCustom? = null,
    customMax: TimerCustom? = null,
) {
    var open by remember { mutableStateOf(false) }
    // Which typed field shows: the countdown's (false) or the max length's (true); null for none.
    var typing by remember { mutableStateOf<Boolean?>(null) }
    Box(modifier) {
        VideoChip(
            modifier = Modifier.semantics { contentDescription = RecordModeCopy.timerMenu() },
            shape = RoundedCornerShape(24.dp),
            onClick = if (enabled) ({ open = true }) else null,
        ) {
            Text(
                RecordModeCopy.timerChip(countdownSeconds, maxSeconds),
                Modifier.padding(horizontal = 14.dp),
                color = if (enabled) Pose.onVideo else Pose.textDisabled,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        DropdownMenu(
            expanded = open && enabled,
            onDismissRequest = { open = false; typing = null },
            containerColor = Pose.black,
        ) {
            fun close() { open = false; typing = null }
            Column {
                TimerMenuPart(
                    RecordModeCopy.countdown(), countdownSeconds, countdownChoices, customCountdown, typing == false,
                    label = { if (it == 0) RecordModeCopy.off() else RecordModeCopy.seconds(it) },
                    onType = { typing = false },
                ) { onCountdown(it); close() }
                TimerMenuPart(
                    RecordModeCopy.maxLength(), maxSeconds, maxChoices, customMax, typing == true,
                    label = {
                        if (it != 0) RecordModeCopy.length(it)
                        else maxCapMinutes?.let(RecordModeCopy::unlimitedCap) ?: RecordModeCopy.unlimited()
                    },
                    onType = { typing = true },
                ) { onMax(it); close() }
            }
        }
    }
}

/** One titled group of the timer menu: the fixed choices, then the typed value and its field. */
@Composable
private fun TimerMenuPart(
    title: String,
    current: Int,
    choices: List<Int>,
    custom: TimerCustom?,
    typing: Boolean,
    label: (Int) -> String,
    onType: () -> Unit,
    onChoose: (Int) -> Unit,
) {
    Text(title, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Pose.onVideo2, style = MaterialTheme.typography.labelMedium)
    for (value in choices) {
        TimerMenuItem(label(value), value == current) { onChoose(value) }
    }
    if (custom == null) return
    // The typed value counts as chosen whenever the current one is none of the fixed choices.
    TimerMenuItem("${RecordModeCopy.custom()} · ${label(custom.seconds)}", current !in choices, onType)
    if (typing) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            TimerCustomField(custom, custom.seconds) { typed ->
                typed?.let { custom.onSet(it); onChoose(it) }
            }
        }
    }
}

@Composable
private fun TimerMenuItem(text: String, selected: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text, color = if (selected) Pose.gold else Pose.onVideo) },
        onClick = onClick,
        trailingIcon = if (selected) ({ Icon(Icons.Rounded.Check, null, tint = Pose.gold) }) else null,
        modifier = Modifier.semantics { if (selected) this.selected = true },
    )
}

/**
 * Parses the typed timer value into seconds. With [minSec] the value is `minutes : seconds`
 * (a blank segment counts as 0, seconds must stay below 60); otherwise [seconds] alone is used.
 * Each segment must be 1 to 4 ASCII digits, or the result is null.
 */
fun timerCustomSeconds(minutes: String, seconds: String, minSec: Boolean): Int? {
    // Four digits at most keeps minutes at 9999 or less, so m * 60 + s tops out at 599999 and
    // cannot overflow Int. An empty string gives null.
    fun digits(v: String): Int? =
        v.takeIf { it.length in 1..4 && it.all { c -> c in '0'..'9' } }?.toInt()

    if (!minSec) return digits(seconds)
    val m = if (minutes.isEmpty()) 0 else digits(minutes) ?: return null
    // Seconds of 60 or more make the whole value null instead of carrying into minutes: "1" and
    // "75" give null, while "2" and "05" give 125.
    val s = if (seconds.isEmpty()) 0 else digits(seconds)?.takeIf { it < 60 } ?: return null
    return m * 60 + s
}

/** Clamps a parsed value into [range]; null stays null. */
fun timerCustomApplied(typed: Int?, range: IntRange): Int? = typed?.coerceIn(range)

/**
 * Typed timer field: a `mm : ss` pair of fields when [TimerCustom.minSec] is set, otherwise a
 * single seconds field followed by the seconds unit. The ✓ button and the IME Done action both
 * commit the clamped value through [onDone].
 */
@Composable
fun TimerCustomField(
    custom: TimerCustom,
    initial: Int,
    ink: Color = Pose.onVideo,
    hintInk: Color = Pose.textDisabled,
    onDone: (Int?) -> Unit,
) {
    // Hints shown while a segment is blank; a blank segment falls back to them.
    val minPart = (initial / 60).toString()
    // The seconds hint is zero-padded only in the mm : ss layout. For example, initial 125 gives
    // the hints "2" and "05".
    val secPart = if (custom.minSec) (initial % 60).toString().padStart(2, '0') else initial.toString()

    // Both fields start blank so the hints show. These remember calls have no keys, so typed text
    // survives a change to initial or custom.
    var minStr by remember { mutableStateOf("") }
    var secStr by remember { mutableStateOf("") }
    // The ✓ and Enter commit the same value; a blank segment counts as its hint.
    val committed = timerCustomApplied(
        timerCustomSeconds(minStr.ifEmpty { minPart }, secStr.ifEmpty { secPart }, custom.minSec),
        custom.range,
    )

    val focus = remember { FocusRequester() }
    // Keyed on committed so the IME action and the ✓ always send the current value. When committed
    // is null, done does nothing.
    val done = remember(committed, onDone) { { committed?.let { onDone(it) }; Unit } }

    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val style = MaterialTheme.typography.titleMedium.copy(
            color = ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        // Field labels are used as content descriptions only.
        val secLabel = RecordModeCopy.secondsField()
        if (custom.minSec) {
            val minLabel = RecordModeCopy.minutesField()
            // Only the first field takes the focus requester, so the single requester is always
            // attached before the effect below requests focus.
            CustomDigits(minStr, minPart, minLabel, 4, style, ink, hintInk, focus, done, true) { minStr = it }
            Text(":", color = ink, style = MaterialTheme.typography.titleMedium)
            // Two digits are enough here because seconds must stay below 60.
            CustomDigits(secStr, secPart, secLabel, 2, style, ink, hintInk, focus, done, false) { secStr = it }
        } else {
            CustomDigits(secStr, secPart, secLabel, 4, style, ink, hintInk, focus, done, true) { secStr = it }
            // Unit suffix: the seconds string with its digits removed.
            val unit = RecordModeCopy.seconds(0).filterNot { it.isDigit() }.trim()
            Text(unit, color = ink, style = MaterialTheme.typography.titleMedium)
        }

        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(role = Role.Button, enabled = committed != null, onClick = done)
                .semantics { contentDescription = RecordModeCopy.apply() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.Check, contentDescription = null,
                tint = if (committed != null) ink else hintInk,
            )
        }
    }

    // Runs once on entering composition, after the first field has attached the requester.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

@Composable
private fun CustomDigits(
    value: String,
    hint: String,
    label: String,
    max: Int,
    style: TextStyle,
    ink: Color,
    hintInk: Color,
    focus: FocusRequester,
    onDone: () -> Unit,
    autoFocus: Boolean,
    onChange: (String) -> Unit,
) {
    BasicTextField(
        value = value,
        // Digits only, and never more than `max`.
        onValueChange = { onChange(it.filter { c -> c in '0'..'9' }.take(max)) },
        textStyle = style,
        singleLine = true,
        cursorBrush = SolidColor(ink),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = remember(onDone) { KeyboardActions(onDone = { onDone() }) },
        modifier = Modifier
            .width(56.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Pose.sunken)
            .border(1.5.dp, Pose.outline, RoundedCornerShape(10.dp))
            .padding(vertical = 8.dp)
            .semantics { contentDescription = label }
            .then(if (autoFocus) Modifier.focusRequester(focus) else Modifier),
        decorationBox = { field ->
            Box(contentAlignment = Alignment.Center) {
                // The hint shows inside the empty field.
                if (value.isEmpty()) Text(hint, style = style.copy(color = hintInk))
                field()
            }
        },
    )
}
