/*
 * Shows a modal bottom sheet of the saved versions of one day's summary, taken from a
 * SummaryHistory, in one of three states: loading, failed with a retry, or a paged list. Each row
 * comes from VersionRow, which is labelled by versionLine and ends in a Current label, a spinner
 * while that version restores, or a Restore button once the version is picked. Every action goes
 * to the ChatController: pick, restore, load more, retry and close. The only state the sheet keeps
 * itself is the locally picked version; everything else is read from history on each composition.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import video.pose.app.summary.ChatController
import video.pose.app.summary.SummaryHistory
import video.pose.app.summary.SummaryVersion
import video.pose.app.summary.VersionOrigin
import video.pose.app.summary.daySummaryClock
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.summary.dayOf
import video.pose.app.summary.editorName
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The sheet has no visibility flag of its own, so dismissing only reports through historyClosed
 * and closing is left to the caller.
 */
@Composable
fun HistorySheet(
    history: SummaryHistory,
    chat: ChatController,
    zone: ZoneId,
    today: LocalDate?,
) {
    // The row picked for restoring; reset whenever the shown day changes.
    val shownDay = history.dayStartMs
    // Only onRestore sets this value. When history.viewing is non-null it overrides picked, so
    // this local value decides the Restore row only while nothing is being viewed.
    var picked by remember(shownDay) { mutableStateOf<Long?>(null) }

    // Skipping the partially expanded state opens the sheet at full height instead of stopping
    // halfway.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = chat::historyClosed,
        sheetState = state,
        containerColor = Pose.surface,
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Text(
                text = t("History", "历史"),
                style = MaterialTheme.typography.titleMedium,
                color = Pose.textPrimary,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )

            // loading is checked before failed, so a history flagged as both shows the spinner.
            // The list appears only when neither flag is set.
            when {
                history.loading -> Box(
                    Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = Pose.primary) }

                history.failed -> Row(
                    Modifier.padding(horizontal = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        t("Can't connect", "无法连接"),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Pose.textSecondary,
                    )
                    // Retry asks again for the same day, using the dayStartMs already held by
                    // history.
                    TextButton(onClick = { chat.history(history.dayStartMs) }) {
                        Text(t("Retry", "重试"))
                    }
                }

                else -> LazyColumn(Modifier.fillMaxWidth()) {
                    // Keying by version number keeps each row's identity when a page is appended.
                    // LazyColumn rejects duplicate keys, so versions must not repeat a version
                    // number. For example, with viewing = 5, row 5 is picked and shows Restore
                    // whatever the local picked value is.
                    items(history.versions, key = { it.version }) { v ->
                        VersionRow(
                            v = v,
                            current = v.version == (if (history.viewing == null) {
                                // With nothing being viewed, the row matching currentVersion (or 0
                                // when it is null) is current. While another version is viewed,
                                // the comparison is against -1 instead. With no viewing and no
                                // currentVersion, the first listed row is marked current.
                                history.current ?: 0
                            } else {
                                -1L
                            }) ||
                                (history.viewing == null && history.current == null &&
                                    v.version == history.versions.firstOrNull()?.version),
                            picked = v.version == (history.viewing ?: picked),
                            restoring = history.restoring == v.version,
                            zone = zone,
                            today = today,
                            onPick = { chat.pick(v.version) },
                            onRestore = {
                                picked = v.version
                                chat.restore(v)
                            },
                        )
                    }
                    // The row appears only while next is non-null and disappears once it becomes
                    // null. loadMore is called with no argument, so this sheet passes no cursor.
                    if (history.next != null) {
                        item {
                            Text(
                                text = t("Load more", "加载更多"),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = FontWeight.Medium,
                                ),
                                color = Pose.primary,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .clickable(
                                        role = Role.Button,
                                        onClick = chat::loadMore,
                                    )
                                    .padding(horizontal = 24.dp, vertical = 14.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The trailing slot follows a fixed priority: current beats restoring, and restoring beats picked.
 * A row that is none of these shows only its label, and it stays tappable unless it is current.
 */
@Composable
private fun VersionRow(
    v: SummaryVersion,
    current: Boolean,
    picked: Boolean,
    restoring: Boolean,
    zone: ZoneId,
    today: LocalDate?,
    onPick: () -> Unit,
    onRestore: () -> Unit,
) {
    // The whole row picks the version; the current one isn't tappable.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = !current, role = Role.Button, onClick = onPick)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all remaining width, which keeps the trailing label, spinner
        // or button at the row's end.
        Text(
            text = versionLine(v, zone, today),
            style = MaterialTheme.typography.bodyLarge,
            color = Pose.textPrimary,
            modifier = Modifier.weight(1f),
        )
        when {
            current -> Text(
                t("Current", "当前"),
                style = MaterialTheme.typography.bodySmall,
                color = Pose.textSecondary,
            )

            restoring -> CircularProgressIndicator(
                strokeWidth = 2.dp,
                color = Pose.primary,
                modifier = Modifier.padding(8.dp),
            )

            // Restore shows only for a picked row that is neither current nor restoring. Tapping
            // it marks the row locally before restore runs, so the row stays selected while the
            // restore state arrives.
            picked -> TextButton(
                onClick = onRestore,
                modifier = Modifier.heightIn(min = 44.dp),
            ) {
                Text(t("Restore", "恢复"))
            }
        }
    }
}

/**
 * Builds "<time> · <origin>" for one version. For example, an automatic version from today gives
 * "<clock> · Automatic", while an edit by a named editor on an earlier day gives "<short date>
 * <clock> · <name> edited".
 */
fun versionLine(v: SummaryVersion, zone: ZoneId, today: LocalDate?): String {
    val day = dayOf(v.at, zone)
    val clock = daySummaryClock(v.at, zone)
    // The short date is added only when today is known and differs from the version's day. With
    // today null, every version shows its clock alone, even one from another day.
    val at = if (today != null && day != today) {
        "${daySummaryDateShort(day)} $clock"
    } else {
        clock
    }
    // who may be null, and every branch below copes with a missing editor.
    val who = editorName(v.by)
    // Because this when is used as an expression with no else, a new VersionOrigin case will not
    // compile until it gets a branch here.
    val what = when (v.origin) {
        VersionOrigin.AUTO -> t("Automatic", "自动生成")
        // listOfNotNull drops a null editor, so this gives "Regenerated" alone or "Regenerated ·
        // <name>". RESTORE and FOLD follow the same pattern.
        VersionOrigin.MANUAL -> listOfNotNull(t("Regenerated", "重新生成"), who)
            .joinToString(" · ")

        // EDIT puts the editor's name into a template rather than joining it after the label, so
        // the word order can differ by language.
        VersionOrigin.EDIT -> if (who != null) {
            t("{name} edited", "{name} 修改", "name" to who)
        } else {
            t("Edited", "修改")
        }

        VersionOrigin.RESTORE -> listOfNotNull(t("Restored", "恢复"), who)
            .joinToString(" · ")

        VersionOrigin.FOLD -> listOfNotNull(t("Added", "补充"), who)
            .joinToString(" · ")
    }
    // The time and the origin are always joined by " · ", whichever branch produced the origin
    // text.
    return "$at · $what"
}
