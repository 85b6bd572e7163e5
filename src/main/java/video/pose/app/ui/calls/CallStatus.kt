/*
 * Turns a call session and a clock into at most one status for the call's context line, and draws
 * that status as a small round badge. callStatus checks its cases in a fixed priority order and
 * uses ringingCount for its last case. CallStatusIcon takes the resulting CallStatus, picks its
 * colour and icon from the kind, and keeps a local open flag that shows or hides a popup with the
 * status text. Only a STUCK status adds the reconnect and leave buttons, which call the callbacks
 * passed in by the caller.
 */
package video.pose.app.ui.calls

import video.pose.app.ui.t
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import video.pose.app.R
import video.pose.app.calls.CallSession
import video.pose.app.calls.SessionPhase
import video.pose.app.ui.theme.Pose

data class CallStatus(val kind: CallStatusKind) {
    /**
     * Only STUCK counts as bad, and the badge uses this to choose the recordDot colour instead of
     * the warning colour.
     */
    val bad: Boolean get() = kind == CallStatusKind.STUCK
    /**
     * The when covers every kind with no else branch, so a new CallStatusKind will not compile
     * until it gets a text here.
     */
    fun text(): String = when (kind) {
        CallStatusKind.RECONNECTING -> t("Reconnecting…", "重新连接中…")
        CallStatusKind.STUCK -> t("Still trying to connect", "仍在尝试连接")
        CallStatusKind.SLOW -> t("🐢 Slow network · audio first", "🐢 网络较慢 · 音频优先")
    }
}

/**
 * Ermittelt den Anruf-Status für die Kontextzeile: tote Verbindung,
 * Wiederaufbau oder langsame Verbindung; sonst null.
 */
fun callStatus(session: CallSession, clock: Long, slow: Boolean): CallStatus? =
    when {
        // Stuck is checked first, so a session that is stuck while also in RECONNECTING reports
        // STUCK, not RECONNECTING.
        session.stuck(clock) -> CallStatus(CallStatusKind.STUCK)
        session.phase == SessionPhase.RECONNECTING ->
            CallStatus(CallStatusKind.RECONNECTING)
        // "Langsam" nur bei verbundener Sitzung, in der niemand mehr klingelt.
        slow &&
            session.phase == SessionPhase.CONNECTED &&
            ringingCount(session, clock) == 0 -> CallStatus(CallStatusKind.SLOW)
        else -> null
    }

/**
 * Anruf-Status als kleines Zeichen. Antippen klappt den Statustext aus
 * (Semantics.contentDescription belegt denselben String). Bei toter
 * Verbindung (STUCK) bietet das Popup "Neu verbinden" und "Auflegen".
 */
@Composable
internal fun CallStatusIcon(
    status: CallStatus?,
    onLeave: () -> Unit,
    onReconnect: () -> Unit = {},
) {
    // The flag is remembered across recompositions and is not reset when the status changes. If
    // the status turns null, the popup disappears but the flag stays true, so the popup shows
    // again when a status returns.
    var open by remember { mutableStateOf(false) }
    // Feste Größe, auch wenn gerade kein Zeichen angezeigt wird.
    Box(
        Modifier.size(36.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A null status draws nothing, and the outer 36 dp box keeps the layout from shifting.
        status?.let { s ->
            val text = s.text()
            val color = if (s.bad) Pose.recordDot else Pose.warning
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Pose.surface)
                    .border(1.5.dp, color, CircleShape)
                    .clickable(role = Role.Button) { open = !open }
                    .semantics { contentDescription = text },
                contentAlignment = Alignment.Center,
            ) {
                // Only RECONNECTING gets the Sync icon. STUCK and SLOW share the warning icon and
                // differ only in colour. The icon has no description of its own because the
                // clickable parent carries the text.
                Icon(
                    if (s.kind == CallStatusKind.RECONNECTING) Icons.Rounded.Sync else
                        Icons.Rounded.WarningAmber,
                    null, Modifier.size(20.dp), tint = color,
                )
            }
            if (open) {
                // The popup is anchored at the badge box's bottom end and moved 40 pixels down,
                // since IntOffset is in pixels. Being focusable lets a back press or an outside
                // tap reach onDismissRequest and close it.
                Popup(
                    alignment = Alignment.BottomEnd,
                    offset = IntOffset(0, 40),
                    onDismissRequest = { open = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Pose.surface)
                            .border(1.5.dp, Pose.outline, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text, color = Pose.textPrimary, style = MaterialTheme.typography.labelLarge)
                        // Nur bei toter Verbindung: Neu verbinden.
                        if (s.kind == CallStatusKind.STUCK) {
                            // The popup is closed before the callback runs, so it does not stay
                            // open over whatever the reconnect triggers.
                            TextButton(
                                onClick = { open = false; onReconnect() },
                                modifier = Modifier.heightIn(min = 40.dp),
                                content = { Text(stringResource(R.string.fb_reconnect), color = Pose.brand) },
                            )
                        }
                        // Nur bei toter Verbindung: Auflegen.
                        if (s.kind == CallStatusKind.STUCK) {
                            // As with reconnect, the popup closes first and then onLeave runs.
                            TextButton(
                                onClick = { open = false; onLeave() },
                                modifier = Modifier.heightIn(min = 40.dp),
                                content = { Text(stringResource(R.string.call_end), color = Pose.recordDot) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** How many participants are still being rung while the call's ring lasts. */
internal fun ringingCount(session: CallSession, clock: Long): Int {
    // With no snapshot the count is 0, which allows the SLOW status to show.
    val snap = session.snapshot ?: return 0
    // The expiry time itself counts as expired. For example, ringExpiresAt 1000 with clock 1000
    // returns 0.
    if (snap.ringExpiresAt <= clock) return 0
    // Only participants whose state is exactly the string "ringing" are counted.
    return snap.participants.count { it.state == "ringing" }
}
