/*
 * Renders one summary action card as a compact receipt row: a status icon, a title built from the
 * card's state and title key, an optional Undo control, and an expandable list of the field
 * changes it made per day. ActionCardRow first finds the days that have changes and makes the
 * header clickable only when some exist. A single changed day lists ChangeRow entries directly,
 * while several go through DayRows, each with its own saved expanded flag. The title runs through
 * cardTitle, which takes its subject from cardSubject and its wording from doneTitle or
 * failReason. ChangeRow labels each change with changeLabel and formats its text through rich,
 * which turns chatMarkdown spans into styled text.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ActionCard
import video.pose.app.summary.ActionDay
import video.pose.app.summary.CardState
import video.pose.app.summary.ChangeKind
import video.pose.app.summary.ChangeSection
import video.pose.app.summary.ChatSpan
import video.pose.app.summary.ProposalChange
import video.pose.app.summary.chatMarkdown
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * One card as a receipt row, with its change detail folded below it. onUndo receives the card
 * itself. The Undo text appears only for a DONE card that is undoable, and its click is disabled
 * while card.busy is set, so taps during a pending undo do nothing. Expanded state is saved under
 * card.id, so a different card shown in the same slot starts collapsed.
 */
@Composable
fun ActionCardRow(
    card: ActionCard,
    labels: SummaryLabels,
    onUndo: (ActionCard) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only a card with changed days that did not fail can expand to show its changes.
    var expanded by rememberSaveable(card.id) { mutableStateOf(false) }
    // A missing detail gives an empty list, so such a card has no diff, no chevron and no
    // clickable header.
    val days = card.detail?.days.orEmpty()
    // Days without changes are dropped. For example, three detail days of which only one has
    // changes count as a single changed day, and the body then lists its changes with no day
    // header.
    val changedDays = days.filter { it.changes.isNotEmpty() }
    val diff = changedDays.isNotEmpty() && card.state != CardState.FAILED
    // Every state except DONE dims the title and drops its weight from SemiBold to Normal.
    val muted = card.state != CardState.DONE

    // Clipping comes before the background, so the fill follows the same 16dp rounded shape that
    // the border draws.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Pose.surface)
            .border(1.dp, Pose.surfaceBorder, RoundedCornerShape(16.dp))
            .padding(start = 12.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
    ) {
        Row(
            // The row toggles the detail only when there is something to expand.
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .then(
                    if (diff) {
                        // Flipping the saved flag recomposes the chevron and the body below.
                        Modifier.clickable(role = Role.Button) { expanded = !expanded }
                    } else {
                        Modifier
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // DONE gets a check and UNDONE an undo arrow. Failed, expired, cancelled and unknown
            // states share a cross, and any state not named here falls to the ellipsis icon.
            val icon = when (card.state) {
                CardState.DONE -> Icons.Rounded.Check
                CardState.UNDONE -> Icons.AutoMirrored.Rounded.Undo
                CardState.FAILED, CardState.EXPIRED, CardState.CANCELLED,
                CardState.UNKNOWN, -> Icons.Rounded.Close
                else -> Icons.Rounded.MoreHoriz
            }
            val iconTint = if (card.state == CardState.DONE) Pose.primary else Pose.textSecondary
            // The icon has no content description; the title text carries the status.
            Icon(icon, null, Modifier.size(16.dp), tint = iconTint)
            Spacer(Modifier.width(8.dp))
            // The weight lets the title take the width left over, so the chevron and Undo stay at
            // the end. Long titles stop at two lines with an ellipsis.
            Text(
                cardTitle(card),
                Modifier.weight(1f),
                color = if (muted) Pose.textSecondary else Pose.textPrimary,
                style = ChatType.row().copy(
                    fontWeight = if (muted) FontWeight.Normal else FontWeight.SemiBold,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The chevron follows the expanded flag and is shown only when the row can expand.
            if (diff) {
                Icon(
                    if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    null,
                    Modifier
                        .padding(start = 2.dp)
                        .size(16.dp),
                    tint = Pose.textSecondary,
                )
            }
            if (card.state == CardState.DONE && card.undoable) {
                // A minimum height of 44dp plus the padding gives Undo a touch target as tall as
                // the header row.
                Text(
                    t("Undo", "撤销"),
                    Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !card.busy, role = Role.Button) { onUndo(card) }
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                    color = if (card.busy) Pose.textDisabled else Pose.primary,
                    style = ChatType.row().copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }

        if (diff && expanded) {
            // One changed day lists its changes directly; several group them by day.
            Column(Modifier.padding(end = 8.dp, bottom = 8.dp)) {
                // single() is safe here because the size check has just passed.
                if (changedDays.size == 1) {
                    val day = changedDays.single()
                    day.changes.forEach { ChangeRow(it, labels) }
                } else {
                    // Each day gets card.id so its saved flag is scoped to this card.
                    changedDays.forEach { day -> DayRows(day, card.id, labels) }
                }
            }
        }
    }
}

/**
 * A collapsible header for one changed day, showing its short date and its change count; tapping
 * it shows or hides that day's ChangeRow list. Its saved key combines the card id with the day's
 * string form, so the same day on two cards keeps separate state.
 */
@Composable
private fun DayRows(day: ActionDay, cardId: String, labels: SummaryLabels) {
    var expanded by rememberSaveable(cardId, day.day.toString()) { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button) { expanded = !expanded },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is day.changes.size; a day with three changes fills {n} with 3.
        Text(
            t(
                "{date} · {n} changes",
                "{date} · {n} 处",
                "date" to daySummaryDateShort(day.day),
                "n" to day.changes.size,
            ),
            Modifier.weight(1f),
            color = Pose.textPrimary,
            style = ChatType.row(),
        )
        Icon(
            if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
            null,
            Modifier.size(16.dp),
            tint = Pose.textSecondary,
        )
    }
    if (expanded) {
        // The 8dp start padding nests the changes under their day header.
        Column(Modifier.padding(start = 8.dp, bottom = 4.dp)) {
            day.changes.forEach { ChangeRow(it, labels) }
        }
    }
}

/** The receipt headline. It summarizes the status; the detail rows fold under it. */
fun cardTitle(card: ActionCard): String {
    // The subject is computed once and shared by the DONE, UNDONE and FAILED branches. It is null
    // when nothing nonblank was found, and those branches then fall back to bare titles.
    val what = cardSubject(card)
    return when (card.state) {
        CardState.DONE -> doneTitle(card, what)

        // Only fact receipts name what was undone.
        CardState.UNDONE -> when {
            card.titleKey == "factRemembered" || card.titleKey == "factForgotten" ->
                if (what != null) t("Undone · {what}", "已撤销 · {what}", "what" to what)
                else t("Undone", "已撤销")
            else -> t("Undone", "已撤销")
        }

        CardState.FAILED -> {
            // The known cause first, else what it was about.
            val reason = failReason(card.code)
            // A known code wins over the subject. With code "deadline" the title uses the
            // timed-out reason; with an unrecognized code and a subject present, the subject fills
            // {what}.
            val about = reason ?: what
            if (about != null) t("Failed · {what}", "失败 · {what}", "what" to about)
            else t("Failed", "失败")
        }
        // These states take fixed titles and ignore the subject.
        CardState.EXPIRED -> t("Expired", "已过期")
        CardState.CANCELLED -> t("Cancelled", "已取消")
        CardState.UNKNOWN -> t("Result unknown", "结果未知")
        else -> t("Working…", "正在处理…")
    }
}

/** A failure reason the phone can say without printing a code. */
fun failReason(code: String?): String? = when (code) {
    "deadline" -> t("Timed out", "超时")
    "recording_active" -> t("Recording in progress", "正在录像")
    "not_on_this_device" -> t("Not on this phone", "此手机不支持")
    "unknown_group" -> t("Channel unavailable", "频道不可用")
    "channel_archived" -> t("Channel archived", "频道已归档")
    "invalid_fact" -> t("Invalid text", "内容无效")
    "facts_full" -> t("Memory is full", "记忆已满")
    else -> null
}

/** Why an undo was refused, or null when the code has no known reason. */
fun undoRefusal(code: String?): String? =
    if (code == "action_not_undoable") {
        // This is the only code handled apart from failReason; any other code goes through
        // failReason, which gives null for codes it does not list.
        t("Can't undo", "无法撤销")
    } else {
        failReason(code)
    }

/** What the card touched: a date, a day count, a fact, or its targets. */
private fun cardSubject(card: ActionCard): String? {
    val days = card.detail?.days.orEmpty()
    val subject = when (card.titleKey) {
        "summaryRestored", "summaryEdited" -> when {
            // For summary keys, detail days come first: two or more give a day count, and exactly
            // one gives its short date. With no days, the first target is read as a count if
            // numeric, else used as is. For example, target ["5"] gives the "{n} days" text with
            // 5, and a non-numeric target is returned unchanged.
            days.size > 1 -> t("{n} days", "{n} 天", "n" to days.size)
            days.size == 1 -> daySummaryDateShort(days[0].day)
            else -> card.target.firstOrNull()?.let { raw ->
                raw.toIntOrNull()?.let { n -> t("{n} days", "{n} 天", "n" to n) } ?: raw
            }
        }
        "factRemembered", "factForgotten" -> card.detail?.fact?.text ?: card.target.firstOrNull()
        else -> card.target.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }
    // Blank subjects become null, so a fact whose text is only spaces falls to the plain
    // Remembered or Forgotten title.
    return subject?.takeIf { it.isNotBlank() }
}

private fun doneTitle(card: ActionCard, what: String?): String {
    val days = card.detail?.days.orEmpty()
    // A day count from the detail, else from the target.
    val many = days.size > 1 || (days.isEmpty() && (card.target.firstOrNull()?.toIntOrNull() ?: 0) > 1)
    // Detail days take priority over the target for the count; dayCount is used only when many is
    // true.
    val dayCount = days.size.takeIf { it > 0 } ?: (card.target.firstOrNull()?.toIntOrNull() ?: 0)
    return when (card.titleKey) {
        // A restore answers "what came back" — a date, or how many days.
        "summaryRestored" -> when {
            many -> t("Restored the summaries of {n} days", "已恢复 {n} 天的总结", "n" to dayCount)
            what != null -> t("Restored {date}", "已恢复 {date}", "date" to what)
            else -> t("Restored", "已恢复")
        }
        "summaryEdited" -> when {
            many -> t("Edited the summaries of {n} days", "已修改 {n} 天的总结", "n" to dayCount)
            // With exactly one day, what holds that day's short date from cardSubject, and the
            // count is the number of changes on that day.
            days.size == 1 -> t(
                "Edited {date} · {n} changes",
                "已修改 {date} · {n} 处",
                "date" to what,
                "n" to days[0].changes.size,
            )
            what != null -> t("Edited {date}", "已修改 {date}", "date" to what)
            else -> t("Edited", "已修改")
        }
        "factForgotten" ->
            if (what != null) t("Forgotten · {fact}", "已忘记 · {fact}", "fact" to what)
            else t("Forgotten", "已忘记")
        "factRemembered" ->
            if (what != null) t("Remembered · {fact}", "已记住 · {fact}", "fact" to what)
            else t("Remembered", "已记住")
        else ->
            if (what != null) t("Done · {what}", "已完成 · {what}", "what" to what)
            else t("Done", "已完成")
    }
}

/**
 * Whether this card carries the fix-past chip: a done remember card whose fact has a
 * subject and at least one mention.
 */
fun fixPastChip(card: ActionCard): Boolean =
    card.titleKey == "factRemembered" &&
        card.state == CardState.DONE &&
        card.detail?.fact?.subject != null &&
        (card.detail?.mentions ?: 0) >= 1

/**
 * One field change: its label, then the before and after text with the bubble's markup,
 * then any link change as date chips.
 */
@Composable
private fun ChangeRow(change: ProposalChange, labels: SummaryLabels) {
    // A row lays out its label, the text lines for its kind, and then the link chips, each spaced
    // 8dp from the row above.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(changeLabel(change), style = ChatType.small(), color = Pose.textSecondary)
        when (change.kind) {
            // A rename shows before → after in one line.
            ChangeKind.RENAMED -> RenamedRow(change)
            // UNKNOWN shows the after text in the primary color, or failing that the before text
            // in the secondary color. Neither is struck through, since the operation is not known.
            ChangeKind.UNKNOWN -> {
                val after = change.after?.takeIf { it.isNotBlank() }
                if (after != null) {
                    Text(rich(after), style = ChatType.bubble(), color = Pose.textPrimary)
                } else {
                    val before = change.before?.takeIf { it.isNotBlank() }
                    if (before != null) Text(rich(before), style = ChatType.bubble(), color = Pose.textSecondary)
                }
            }
            else -> {
                // ADDED hides the old text and REMOVED hides the new. Other kinds show both, with
                // the old text struck through above the new.
                val before = change.before?.takeIf { it.isNotBlank() && change.kind != ChangeKind.ADDED }
                val after = change.after?.takeIf { it.isNotBlank() && change.kind != ChangeKind.REMOVED }
                if (before != null) {
                    Text(
                        rich(before),
                        style = ChatType.bubble().copy(textDecoration = TextDecoration.LineThrough),
                        color = Pose.textSecondary,
                    )
                }
                if (after != null) {
                    Text(rich(after), style = ChatType.bubble(), color = Pose.textPrimary)
                }
            }
        }
        // Chips appear only when the link changed. For example, null to a date shows just the new
        // chip, and a date to null shows just the struck old chip.
        if (change.linkBefore != change.linkAfter && (change.linkBefore != null || change.linkAfter != null)) {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                change.linkBefore?.let { LinkChip(it, labels, struck = true) }
                // The arrow separator is drawn only when both an old and a new chip are present.
                if (change.linkBefore != null && change.linkAfter != null) {
                    Text(
                        "›",
                        Modifier.padding(horizontal = 8.dp),
                        color = Pose.textSecondary,
                        style = ChatType.row(),
                    )
                }
                change.linkAfter?.let { LinkChip(it, labels) }
            }
        }
    }
}

/**
 * Draws a rename on one line: the old name in the secondary color, then an arrow, then the new
 * name in the primary color. It draws nothing when both sides are blank, and it drops the arrow
 * when only one side exists.
 */
@Composable
private fun RenamedRow(change: ProposalChange) {
    val before = change.before?.takeIf { it.isNotBlank() }
    val after = change.after?.takeIf { it.isNotBlank() }
    if (before == null && after == null) return
    Text(
        buildAnnotatedString {
            if (before != null) {
                withStyle(SpanStyle(color = Pose.textSecondary)) {
                    // The bold spans from rich nest inside this color span, so bold text keeps the
                    // side's color.
                    append(rich(before))
                    if (after != null) append(" → ")
                }
            }
            if (after != null) {
                withStyle(SpanStyle(color = Pose.textPrimary)) { append(rich(after)) }
            }
        },
        color = Pose.textPrimary,
        style = ChatType.bubble(),
    )
}

/** The change's label — section, key-point number, and operation. */
fun changeLabel(change: ProposalChange): String {
    // A null index selects the section's general label instead of a numbered one.
    val n = change.index
    val place =
        when (change.section) {
            ChangeSection.TITLE -> t("Title", "标题")
            ChangeSection.OVERVIEW -> t("Overview", "概览")
            ChangeSection.POINT -> n?.let { t("Key point {n}", "要点 {n}", "n" to it) }
                ?: t("Key points", "要点")
            // A person change shows its own name, falling back to a generic label.
            ChangeSection.PERSON -> change.name ?: t("By person", "按人")
            ChangeSection.ACTION -> n?.let { t("Next practice {n}", "下次练习 {n}", "n" to it) }
                ?: t("Next practice", "下次练习")
        }
    // Only ADDED and REMOVED add an operation. For example, a POINT change at index 2 that is
    // ADDED becomes "Key point 2 · Added", while CHANGED gives just "Key point 2". Both whens list
    // every case with no else, so a new enum entry stops compilation until it is handled here.
    val op = when (change.kind) {
        ChangeKind.ADDED -> t("Added", "新增")
        ChangeKind.REMOVED -> t("Removed", "删除")
        ChangeKind.RENAMED -> null
        ChangeKind.UNKNOWN -> null
        ChangeKind.CHANGED -> null
    }
    // listOfNotNull drops the missing operation, so no trailing separator appears.
    return listOfNotNull(place, op).joinToString(" · ")
}

/** Card prose with the bubble's markup: **bold** weighted, links shown as their title, markers dropped. */
private fun rich(text: String) = buildAnnotatedString {
    // The parsed lines are joined with newlines, with none before the first line or after the
    // last.
    chatMarkdown(text).forEachIndexed { i, line ->
        if (i > 0) append('\n')
        // A link keeps only its title, and marker spans add nothing.
        line.spans.forEach { span ->
            when (span) {
                is ChatSpan.Text ->
                    if (span.bold) {
                        // Bold spans use SemiBold, which matches the weight of the card titles.
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(span.text) }
                    } else {
                        append(span.text)
                    }
                is ChatSpan.Link -> append(span.title)
                is ChatSpan.Marker -> {}
            }
        }
    }
}
