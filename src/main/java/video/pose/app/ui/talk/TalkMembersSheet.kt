package video.pose.app.ui.talk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.ui.frameAdmission
import video.pose.app.ui.t
import video.pose.app.ui.people.OfflineSection
import video.pose.app.ui.people.Presence
import video.pose.app.ui.people.presenceOf
import video.pose.app.ui.theme.Pose

/**
 * The group-member bottom sheet: a fully expanded sheet on the shared [Pose.background]
 * without a drag handle, hosting [TalkMembersContent].
 */
@Composable
fun TalkMembersSheet(model: TalkModel, actions: TalkActions, onManage: () -> Unit, onDismiss: () -> Unit, onMention: (String) -> Unit = {}, onProfile: (String) -> Unit = {}) {
    // Skipping the partially expanded state makes the sheet open straight to full height and never
    // rest half-open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss,
        modifier = Modifier.frameAdmission(),
        sheetState = sheetState, containerColor = Pose.background, dragHandle = null) {
        TalkMembersContent(model, actions, onManage, onDismiss, onMention, onProfile)
    }
}

/**
 * The group roster body: a header with the member count and close button, the member rows
 * split into online and offline sections, the nearby/hotspot row and the link to member
 * management. It scrolls on its own.
 */
@Composable
fun TalkMembersContent(model: TalkModel, actions: TalkActions, onManage: () -> Unit, onDismiss: () -> Unit, onMention: (String) -> Unit = {}, onProfile: (String) -> Unit = {}) {
    // Device of the member row whose Mention / View-profile actions are open. Tapping the row
    // again or picking an action collapses it.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Clock for presence labels, so "seen …" counts forward while the content is shown.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // Counts self exactly once whether or not self is in the list. With three other members, the
    // count is 4 with or without a self entry.
    val memberCount = model.members.count { !it.self } + 1

    // Padding is applied after verticalScroll, so the gutter and the navigation-bar inset belong
    // to the scrolled content. The last rows can then scroll clear of the system bar instead of
    // being clipped.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Pose.gutter).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(t("Members ({memberCount})", "成员 ({memberCount})", "memberCount" to memberCount),
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, color = Pose.textPrimary)
                model.rosterUpdatedMinutesAgo?.takeIf { it >= 60 }?.let { minutes ->
                    // Shown only once the roster is at least an hour old.
                    Text(t("list updated {a} min ago", "名单更新于 {a} 分钟前", "a" to minutes),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, color = Pose.textSecondary)
                }
            }
            TalkSheetClose(onDismiss)
        }

        // Refresh the clock every minute so presence labels age while the content is open.
        LaunchedEffect(Unit) { while (true) { delay(60_000L); nowMs = System.currentTimeMillis() } }
        // Presence from the member's known local routes (plus LAN when nearby) and last-seen time.
        val presence: (TalkMember) -> Presence? = remember(model) {
            { m ->
                presenceOf(m.self, (model.localRoutes[m.device] ?: emptySet()) + (if (m.presence == TalkPresence.NEARBY) setOf(PeerRoute.LAN) else emptySet()),
                    model.seenAtMs?.get(m.device), model.seenAtMs?.containsKey(m.device) == true, nowMs)
            }
        }
        // Online members (and those with unknown presence) are listed first; offline ones go
        // to a separate section.
        val (online, offline) = model.members.partition { presence(it)?.online != false }
        // One row renderer serves both sections. Because expanded holds a single device, opening
        // any row, online or offline, closes the previously open one.
        val renderRow: @Composable (TalkMember) -> Unit = { m ->
                val open = expanded == m.device
                // Tapping the row toggles its Mention / View-profile actions.
                TalkMemberRow(m, Modifier.clickable { expanded = if (expanded == m.device) null else m.device }, presence(m), nowMs)
                if (open && !m.self) {
                    // Self rows can toggle expanded but never show these actions. Each action
                    // clears expanded before calling back, so the row is already collapsed when
                    // the callback runs.
                    TalkMentionActions(
                        onMention = { expanded = null; onMention(m.device) },
                        onProfile = { expanded = null; onProfile(m.device) },
                        modifier = Modifier.padding(start = 36.dp, top = 0.dp, end = 0.dp, bottom = 8.dp)
                    )
                }
            }
        // Online rows, including those with unknown presence, come before the offline section.
        online.forEach { renderRow(it) }
        OfflineSection("chatOffline", offline, renderRow)

        // Nearby count, or a hint on forming a hotspot when there is no network; tapping opens
        // the hotspot settings.
        val nearby = model.nearbyCount
        val offerCopy = t("No network: one phone hosts a hotspot, the others join it.",
            "无网连接：一台手机开热点，其他手机连上它。")
        TalkHairline(Modifier.padding(vertical = 8.dp))
        // The hotspot hint always shows. It is the label when the nearby count is null, and the
        // subtitle otherwise. A count of 0 is not null, so it still reads "0 nearby".
        TalkNavRow(
            label = nearby?.let { t("{a} nearby", "附近 {a} 台", "a" to it) } ?: offerCopy,
            sub = if (nearby != null) offerCopy else null,
            onClick = actions::openHotspotSettings)

        TalkHairline(Modifier.padding(vertical = 8.dp))
        TalkNavRow(t("Manage members ›", "管理成员 ›"), onClick = onManage)
        Spacer(Modifier.height(16.dp))
    }
}
