/*
 * Renders the Talk join page and decides how each join starts. A token, link or video input passed
 * in as initial hides the code field and is handed to onJoin as soon as it arrives. Otherwise the
 * user types digits, which inviteCodeDigits filters before they are stored. A complete six-digit
 * code is submitted once automatically, or through the Go key or the button, always by way of
 * typedJoin. A retained join is passed along only when its input equals what the page would join
 * now; TalkJoinState supplies the joining flag and the error text.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import video.pose.app.chat.JoinInput
import video.pose.app.chat.RetainedJoin
import video.pose.app.ui.BarIcon
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Join surface for Talk. Supports typed six-digit invite codes as well as
 * token, link and video inputs handed in through `initial`.
 */
@Composable
fun TalkJoinScreen(
    state: TalkJoinState,
    actions: TalkActions,
    initial: JoinInput? = null,
    retained: RetainedJoin? = null,
    onJoin: (JoinInput, RetainedJoin?) -> Unit = { _, _ -> },
    onBack: (() -> Unit)? = null,
) {
    // Token, link and video inputs are joined directly; otherwise a 6-digit code is typed.
    val token = when (initial) {
        is JoinInput.Token, is JoinInput.Link, is JoinInput.Video -> initial
        else -> null
    }
    // Only Token inputs carry a name to show, so a Link or Video input shows no subtitle.
    val qrName: String? = (initial as? JoinInput.Token)?.name
    // Seeded from a Code input's digits and otherwise empty, so a token input leaves this blank;
    // rememberSaveable keeps typed digits across configuration changes.
    var code by rememberSaveable { mutableStateOf((initial as? JoinInput.Code)?.digits.orEmpty()) }
    // Holds the last code submitted automatically, saved with the page so a recreated screen does
    // not submit the same code a second time.
    var autoSubmitted by rememberSaveable { mutableStateOf<String?>(null) }

    val digits = code
    // For example, typed digits "123456" with no token give Code("123456"), which is compared
    // against the retained input below.
    val pageInput: JoinInput = token ?: JoinInput.Code(digits)
    // A null retained join yields null here, because a null input never equals the non-null
    // pageInput.
    val held = retained.takeIf { it?.input == pageInput }

    // Join a token input as soon as it arrives.
    LaunchedEffect(initial) {
        // Keyed on initial, so this runs on first composition and again only when a different
        // initial arrives, not on every recomposition.
        if (token != null) onJoin(token, held)
    }

    // Auto-submit a complete 6-digit code once per distinct value.
    LaunchedEffect(digits) {
        if (token != null) return@LaunchedEffect
        // Falling below six digits clears the marker. For example, after 123456 is sent, deleting
        // to 12345 and retyping the 6 submits again.
        if (digits.length < 6) {
            autoSubmitted = null
            return@LaunchedEffect
        }
        // Stops a restarted effect with the same saved digits, such as after rotation, from
        // joining twice.
        if (digits == autoSubmitted) return@LaunchedEffect
        autoSubmitted = digits
        typedJoin(digits, held, onJoin, actions)
    }

    Surface(Modifier.fillMaxSize(), color = Pose.background) {
        Column(Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = Pose.gutter)) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = Pose.bar),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) {
                    BarIcon(Icons.AutoMirrored.Rounded.ArrowBack, t("Back", "返回"), onBack, tint = Pose.textPrimary)
                }
                Text(
                    t("Chat", "聊天"),
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            Text(t("Join a channel", "加入频道"),
                color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium)
            // A blank name is treated like a missing one.
            if (!qrName.isNullOrBlank()) {
                Text(qrName, color = Pose.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(16.dp))
            // The code field exists only for typed joins; a token page shows just the button.
            if (token == null) {
                OutlinedTextField(
                    value = digits,
                    onValueChange = { raw -> inviteCodeDigits(raw)?.let { code = it } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    label = {},
                    visualTransformation = InviteCodeTransformation,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(
                        onGo = { typedJoin(digits, held, onJoin, actions) },
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Pose.textPrimary,
                        unfocusedTextColor = Pose.textPrimary,
                        focusedContainerColor = Pose.surface,
                        unfocusedContainerColor = Pose.surface,
                        cursorColor = Pose.primary,
                    ),
                )
            }
            Spacer(Modifier.height(16.dp))
            // The button is enabled only when no join is running and there is either a token or
            // exactly six digits.
            PrimaryButton(
                label = if (state.joining) t("Joining…", "正在加入…") else t("Join", "加入"),
                onClick = { joinCurrent(token, onJoin, held, digits, actions) },
                enabled = !state.joining && (token != null || digits.length == 6),
            )
            // Shown only when the retained join matches the current input, and it falls back to
            // generic text when that join has no display name.
            if (held != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    held.displayName
                        ?.let { t("Will join \"{label}\" when online", "联网后加入「{label}」", "label" to it) }
                        ?: t("Will join the channel when online", "联网后加入"),
                    color = Pose.textPrimary, style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Whatever error the state holds is shown as is, below the controls.
            if (state.error != null) {
                Text(state.error, color = Pose.recordDot, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** Joins the token if there is one, otherwise the typed code. */
private fun joinCurrent(
    token: JoinInput?,
    onJoin: (JoinInput, RetainedJoin?) -> Unit,
    held: RetainedJoin?,
    digits: String,
    actions: TalkActions,
) {
    // The token case passes the held join straight to onJoin without any length check.
    if (token != null) onJoin(token, held) else typedJoin(digits, held, onJoin, actions)
}

/** Reuse a held join only for the identical code; otherwise ask the actions to join the code. */
private fun typedJoin(
    digits: String,
    held: RetainedJoin?,
    onJoin: (JoinInput, RetainedJoin?) -> Unit,
    actions: TalkActions,
) {
    // This repeats the length check because Go can call here with a partial code.
    if (digits.length != 6) return
    // A matching retained join goes to onJoin with a freshly built Code. Any other code goes to
    // actions.join as bare digits, without the retained join.
    if (held?.input == JoinInput.Code(digits)) onJoin(JoinInput.Code(digits), held)
    else actions.join(digits)
}

/** Format a six-digit invite code as `123 456` for display; other codes pass through unchanged. */
internal fun formatInviteCode(code: String): String =
    if (code.length == 6 && code.all { it in '0'..'9' }) code.chunked(3).joinToString(" ") else code

/** Strips spaces and dashes; returns null unless the rest is at most six digits. */
internal fun inviteCodeDigits(raw: String): String? =
    raw.filter { it != ' ' && it != '-' }.takeIf { it.length <= 6 && it.all { ch -> ch in '0'..'9' } }
