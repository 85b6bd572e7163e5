/*
 * Draws the modal sheets that sit over an active call and decides which one is visible.
 * InCallSheets picks at most one per composition: the alone prompt whenever aloneAsking holds,
 * otherwise the sheet that open names. Sheets never change open themselves; they call setOpen or
 * an action callback, and rows that move on to another sheet call setOpen with its value. Data
 * comes from the CallSession snapshot, the SDK's RemoteAudio list and the optional captions and
 * chat holders. Every sheet goes through SheetFrame, and TakeoverSheet reuses that frame and
 * ButtonsRow for the screen-sharing takeover question.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

import video.pose.app.calls.CallSession
import video.pose.app.calls.Participant
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.VideoActions
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseModalSheet

/**
 * The sheets shown over a call: the still-on-the-call prompt takes precedence; otherwise the
 * "More" sheet (chat with its unread count, Invite, Members, data saver, captions, transcript,
 * record), the members list or the transcript, whichever is open.
 */
@Composable
fun InCallSheets(
  session: CallSession,
  open: InCallSheet?,
  clock: Long,
  recSince: Long,
  actions: InCallActions,
  remote: List<RemoteAudio>,
  captions: InCallCaptions? = null,
  chat: CallChat? = null,
  setOpen: (InCallSheet?) -> Unit,
) {
  // Checked before open and without changing it, so the prompt covers whatever sheet was open, and
  // that sheet shows again once the condition clears.
  if (aloneAsking(session)) {
    AlonePrompt(actions)
  } else if (open == InCallSheet.MORE) {
    MoreSheet(session, recSince, actions, captions, chat, setOpen)
  } else if (open == InCallSheet.MEMBERS) {
    MembersSheet(session, remote) { setOpen(null) }
  } else if (open == InCallSheet.TRANSCRIPT && captions?.transcriptAvailable == true) {
    TranscriptSheet(captions) { setOpen(null) }
  }
}

/** True once the server's alone-warning time has passed and at most one person is in the call. */
fun aloneAsking(session: CallSession): Boolean {
  // No snapshot or no warning time means no prompt. Both times come from the same snapshot, so the
  // device clock plays no part. Example: aloneWarnAt 1000, serverTime 1000 and one person in call
  // gives true; with two people it gives false.
  val snap = session.snapshot ?: return false
  val at = snap.aloneWarnAt ?: return false
  return snap.serverTime >= at && snap.inCall.size <= 1
}

// ─── Shared chrome ──────────────────────────────────────────────────────

/** Every sheet is the same [PoseModalSheet]; the frame only adds the padding they all agree on. */
@Composable
private fun SheetFrame(
  onDismiss: () -> Unit,
  content: @Composable () -> Unit,
) =
  PoseModalSheet(onDismiss, Pose.surface) {
    Column(
      Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
    ) { content() }
  }

/** The 52dp rows the More sheet is made of. */
@Composable
private fun SheetRow(text: String, color: Color = Pose.textPrimary, onClick: () -> Unit) {
  // The clickable covers the full width and at least 52dp of height, so the whole row is the touch
  // target.
  Row(
    Modifier.fillMaxWidth()
      .heightIn(min = 52.dp)
      .clickable(role = Role.Button, onClick = onClick),
    verticalAlignment = Alignment.CenterVertically,
  ) { Text(text, color = color, style = MaterialTheme.typography.bodyLarge) }
}

// ─── More ───────────────────────────────────────────────────────────────

@Composable
private fun MoreSheet(
  session: CallSession,
  recSince: Long,
  actions: InCallActions,
  captions: InCallCaptions?,
  chat: CallChat?,
  setOpen: (InCallSheet?) -> Unit,
) {
  // Counts snapshot.inCall, while the members sheet title counts its filtered participant rows, so
  // the two numbers come from different lists. The count is 0 with no snapshot.
  val members = session.snapshot?.inCall?.size ?: 0
  SheetFrame({ setOpen(null) }) {
    // Chat row with its unread count; tapping it closes the sheet and shows the chat.
    if (chat != null) {
      val host = LocalConversationHost.current
      // Keyed on host and group, so a different thread or host rebuilds the derived state.
      // derivedStateOf lets the badge follow state read inside callChatUnread. A null host passes
      // a null chatModel.
      val unread by
        remember(host, chat.group) {
          derivedStateOf { callChatUnread(host?.chatModel, chat.group) }
        }
      Row(
        Modifier.fillMaxWidth()
          .heightIn(min = 52.dp)
          .clickable(role = Role.Button) {
            // The sheet closes before the chat opens. The transcript row below passes true to the
            // same show call.
            setOpen(null)
            chat.show(false)
          },
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          t("Chat", "聊天"),
          Modifier.weight(1f),
          color = Pose.textPrimary,
          style = MaterialTheme.typography.bodyLarge,
        )
        if (unread.any) UnreadBadge(unread)
      }
    }
    SheetRow(t("Invite", "邀请")) {
      setOpen(null)
      actions.onInvite()
    }
    // The {n} placeholder receives the inCall count from above.
    SheetRow(t("Members · {n}", "成员 · {n}", "n" to members)) { setOpen(InCallSheet.MEMBERS) }
    // The row exists only when actions supplies a data-saver flow.
    actions.dataSaver?.let { DataSaverRow(it, actions.onDataSaver) }
    if (captions != null) CaptionsRow(captions)
    // The caption mode switch shows only while captions are on and the accurate mode is offered.
    if (captions?.on == true && captions.accurate) {
      ModeSegments(
        captions.mode,
        captions.onMode,
        Modifier.fillMaxWidth().padding(bottom = 6.dp),
      )
    }
    if (captions?.transcriptAvailable == true) {
      // With a chat thread that carries the transcript, open it there; otherwise open the
      // transcript sheet.
      TranscriptRow {
        if (chat != null && chat.transcript != null) {
          setOpen(null)
          chat.show(true)
        } else {
          setOpen(InCallSheet.TRANSCRIPT)
        }
      }
    }
    HorizontalDivider(color = Pose.divider)
    // Only the exact state string "on" counts as recording; any other value shows Start recording.
    val recording = session.recording.state == "on"
    // produceState is called only while recording, so its ticking coroutine starts when recording
    // turns on and is cancelled when that branch leaves composition. Each second it refreshes now
    // so the elapsed label advances. When not recording, now is 0 and the label ignores it.
    val now = if (recording) produceState(System.currentTimeMillis()) { while (true) { value = System.currentTimeMillis(); delay(1000) } }.value else 0L
    // While recording, the label is rebuilt each tick from recElapsedMs(null, recSince, now)
    // formatted by clockText, and it uses the record colour.
    SheetRow(
      if (recording) "${t("Stop recording", "停止录制")} · ${clockText(recElapsedMs(null, recSince, now))}"
      else t("Start recording", "开始录制"),
      if (recording) Pose.recordDot else Pose.textPrimary,
    ) {
      // As with Invite and Chat, the sheet is closed before the action runs.
      setOpen(null)
      actions.onToggleRecording()
    }
  }
}

/** "Don't receive video": the data-saver switch. */
@Composable
private fun DataSaverRow(
  state: Flow<Boolean>,
  onToggle: (Boolean) -> Unit,
) {
  // Starts as false until the flow emits, so the switch first shows off even if data saver is
  // already on.
  val on by state.collectAsState(initial = false)
  // The row's toggleable handles taps and switch semantics. The Switch has onCheckedChange null,
  // so it only displays the state and a tap is handled once.
  Row(
    Modifier.fillMaxWidth()
      .heightIn(min = 52.dp)
      .toggleable(value = on, role = Role.Switch, onValueChange = onToggle)
      .testTag("dataSaverRow"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(
        t("Don't receive video", "不接收对方画面"),
        color = Pose.textPrimary,
        style = MaterialTheme.typography.bodyLarge,
      )
      Text(
        t("Saves data", "省流量"),
        color = Pose.textSecondary,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    Switch(checked = on, onCheckedChange = null)
  }
}

/** Turn live captions on for this call — or off. */
@Composable
private fun CaptionsRow(captions: InCallCaptions) {
  // The note is chosen in order. There is none while captions are off, and a starting note while
  // status is starting. The unavailable note shows only if status says unavailable and
  // captionsLive finds no live activity. For example, captions on with status unavailable but
  // captionsLive true gives no note.
  val note =
    when {
      !captions.on -> null
      captions.status == "starting" -> t("Starting captions…", "字幕启动中…")
      captions.status == "unavailable" &&
        !captionsLive(
          captions.status,
          captions.activityAt,
          captions.activityStatus,
          System.currentTimeMillis(),
        ) -> t("Captions unavailable", "字幕暂不可用")
      else -> null
    }
  Row(
    Modifier.fillMaxWidth()
      .heightIn(min = 52.dp)
      .toggleable(value = captions.on, role = Role.Switch, onValueChange = captions.onToggle),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(
        t("Captions", "字幕"),
        color = Pose.textPrimary,
        style = MaterialTheme.typography.bodyLarge,
      )
      // isNullOrEmpty smart-casts note to a non-null String for the Text below.
      if (!note.isNullOrEmpty())
        Text(
          note,
          color = Pose.textSecondary,
          style = MaterialTheme.typography.bodySmall,
        )
    }
    // Display-only, as in DataSaverRow; the row's toggleable calls captions.onToggle.
    Switch(checked = captions.on, onCheckedChange = null)
  }
}

/** Opens the call's transcript. */
@Composable
private fun TranscriptRow(onClick: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(role = Role.Button, onClick = onClick),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      t("Transcript", "转录"),
      Modifier.weight(1f),
      color = Pose.textPrimary,
      style = MaterialTheme.typography.bodyLarge,
    )
    Text(
      t("Open", "打开") + " ›",
      color = Pose.textSecondary,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

// ─── The still-on-the-call prompt ───────────────────────────────────────

@Composable
private fun AlonePrompt(actions: InCallActions) =
  SheetFrame(onDismiss = actions.onStillHere) {
    // Dismissing the prompt counts as staying on the call.
    Text(
      t("Still on the call?", "还在通话吗？"),
      color = Pose.textPrimary,
      style = MaterialTheme.typography.titleMedium,
    )
    ButtonsRow(
      secondary = t("Leave", "离开"),
      onSecondary = actions.onLeave,
      primary = t("Continue", "继续"),
      onPrimary = actions.onStillHere,
    )
  }

// ─── Members ────────────────────────────────────────────────────────────

/**
 * Everyone still on the call: left, declined and missed participants drop out, and so does anyone
 * else that [goneOf] reports gone. Our own row always stays.
 */
@Composable
private fun MembersSheet(
  session: CallSession,
  remote: List<RemoteAudio>,
  close: () -> Unit,
) {
  // The left, declined and missed states drop every participant, including our own. Past that, our
  // own row skips the goneOf check, and anyone else is hidden when goneOf returns 1. Example: a
  // remote whose goneOf gives 0 stays; the same remote with 1 is dropped.
  val rows =
    (session.snapshot?.participants.orEmpty()).filter {
      it.state != "left" &&
        it.state != "declined" &&
        it.state != "missed" &&
        (it.participantId == session.participantId || goneOf(it, remote) != 1)
    }
  SheetFrame(close) {
    // The title counts only the rows that passed the filter.
    Text(
      t("Members · {n}", "成员 · {n}", "n" to rows.size),
      color = Pose.textPrimary,
      style = MaterialTheme.typography.titleMedium,
    )
    rows.forEach { MemberRow(it, session, remote) }
  }
}

/**
 * One line per participant: the display name, with a Me suffix on our own row, and one status word
 * chosen below.
 */
@Composable
private fun MemberRow(p: Participant, session: CallSession, remote: List<RemoteAudio>) {
  // Only the SDK knows who is quiet right now. Our own row reads the session's own mic.
  val rtc =
    remote.firstOrNull { it.uid.toLong() == p.rtcUid }.takeUnless { p.participantId == session.participantId }
  val isMe = p.participantId == session.participantId
  // The first true branch wins. A participant with a blockedReason shows Recording even while
  // reconnecting, and Disconnected outranks Speaking and Muted. For example, a speaking remote
  // whose link is greyed shows Disconnected.
  val shown =
    when {
      p.blockedReason != null -> t("Recording", "录制中")
      p.state == "joining" -> t("Connecting…", "连接中…")
      p.state == "ringing" -> t("Ringing…", "响铃中…")
      // An invite with no ringDelivery yet reads Calling…. Once ringDelivery is set while the
      // state is still invited, it reads Not ringing.
      p.state == "invited" && p.ringDelivery == null -> t("Calling…", "呼叫中…")
      p.state == "invited" -> t("Not ringing", "未响铃")
      // `greyed` marks a remote whose link dropped.
      ((!isMe && p.state == "reconnecting") || rtc?.greyed == true) -> t("Disconnected", "已断开")
      isMe && p.state == "reconnecting" -> t("Reconnecting…", "重新连接中…")
      rtc?.speaking == true -> t("Speaking", "发言中")
      // The condition is an if-expression: for us it tests whether the session's mic is off, and
      // for others it reads the SDK's muted flag.
      if (isMe) session.micOn.not() else rtc?.muted == true -> t("Muted", "静音")
      else -> ""
    }
  Row(
    Modifier.fillMaxWidth().heightIn(min = 48.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      if (isMe) "${p.displayName} (${t("Me", "我")})" else p.displayName,
      Modifier.weight(1f),
      color = Pose.textPrimary,
      style = MaterialTheme.typography.bodyLarge,
    )
    Text(
      shown,
      color = Pose.textSecondary,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

// ─── Shared bits ────────────────────────────────────────────────────────

@Composable
private fun ButtonsRow(
  secondary: String,
  onSecondary: () -> Unit,
  primary: String,
  onPrimary: () -> Unit,
) {
  // Secondary action first, the primary one at the end of the row.
  Row(
    Modifier.fillMaxWidth().padding(top = 8.dp),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.Top,
  ) {
    // Each button gets at least 48dp of height as its touch target.
    TextButton(
      onClick = onSecondary,
      modifier = Modifier.heightIn(min = 48.dp),
    ) { Text(secondary, color = Pose.textSecondary) }
    TextButton(
      onClick = onPrimary,
      modifier = Modifier.heightIn(min = 48.dp),
    ) { Text(primary, color = Pose.primary) }
  }
}

/** The takeover sheet: asks before replacing the current presenter's screen. */
@Composable
fun TakeoverSheet(owner: String, actions: VideoActions) =
  SheetFrame(onDismiss = actions.onCancelTakeover) {
    // owner fills the who placeholder in both the title and the explanation.
    Text(
      t("{who} is presenting", "{who} 正在展示", "who" to owner),
      color = Pose.textPrimary,
      style = MaterialTheme.typography.titleMedium,
    )
    Text(
      t(
        "Presenting replaces {who}'s screen.",
        "开始展示会替换 {who} 的屏幕。",
        "who" to owner,
      ),
      Modifier.padding(vertical = 4.dp),
      color = Pose.textSecondary,
      style = MaterialTheme.typography.bodyMedium,
    )
    // Dismissing the sheet and Cancel both call onCancelTakeover; only the primary button calls
    // onTakeover.
    ButtonsRow(
      secondary = t("Cancel", "取消"),
      onSecondary = actions.onCancelTakeover,
      primary = t("Present my screen", "展示我的屏幕"),
      onPrimary = actions.onTakeover,
    )
  }
