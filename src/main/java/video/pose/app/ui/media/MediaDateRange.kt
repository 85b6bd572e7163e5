/*
 * Models an inclusive day window and turns it into epoch-millisecond bounds, and provides a
 * Compose dialog for choosing one. The dialog keeps the start and end days in state. It opens a
 * platform DatePickerDialog whenever editingStart is set: true for the start side, false for the
 * end side. Picking a day or dismissing resets editingStart to null, which disposes the effect and
 * closes the picker. Confirm is enabled only for an ordered window that starts no earlier than
 * firstMediaDate, so the constructor and bounds checks pass.
 */
package video.pose.app.ui.media

import java.time.LocalDate
import java.time.ZoneId
import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.t

/** an explicit inclusive date window. */
data class MediaDateRange(val start: LocalDate, val end: LocalDate) {
    /**
     * A start equal to the end is allowed; a reversed window throws IllegalArgumentException.
     */
    init { require(!end.isBefore(start)) }

    /** start millis inclusive and end millis exclusive in the supplied zone. */
    fun bounds(zone: ZoneId): Pair<Long, Long> {
        val from = start.atStartOfDay(zone).toInstant().toEpochMilli()
        // Rejects windows that start before the epoch in this zone; firstMediaDate gives the
        // earliest day that passes.
        require(from >= 0)
        // The end is the next day's midnight, so with start equal to end the span is one whole
        // local day, 86,400,000 ms on a day without a clock shift.
        return from to end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    }
}

/**
 * A custom window wins over a preset; the result is null when neither is set.
 */
internal fun filterDateLabel(filters: MediaFilters): String? =
    filters.customDates?.let { "${it.start.mediaDateLabel()} – ${it.end.mediaDateLabel()}" }
        ?: filters.date?.let(::dateLabel)

private fun LocalDate.mediaDateLabel(): String =
    format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(AppLanguage.locale))

@Composable
internal fun MediaDateRangeDialog(
    initial: MediaDateRange?,
    onDismiss: () -> Unit,
    onApply: (MediaDateRange) -> Unit,
) {
    var startDay by remember { mutableStateOf(initial?.start ?: LocalDate.now()) }
    var endDay by remember { mutableStateOf(initial?.end ?: LocalDate.now()) }
    var editingStart by remember { mutableStateOf<Boolean?>(null) }
    val mediaContext = LocalContext.current
    val mediaZone = ZoneId.systemDefault()
    editingStart?.let { pickStart ->
        DisposableEffect(pickStart) {
            // The picker opens on the day currently chosen for the side being edited.
            val initialDay = if (pickStart) startDay else endDay
            // DatePickerDialog months are zero-based, hence the -1 below and the +1 in the
            // callback.
            val dialog = DatePickerDialog(
                mediaContext,
                { _, year, month, day ->
                    val selected = LocalDate.of(year, month + 1, day)
                    if (pickStart) startDay = selected else endDay = selected
                    editingStart = null
                },
                initialDay.year,
                initialDay.monthValue - 1,
                initialDay.dayOfMonth,
            )
            // Greys out days before firstMediaDate, which keeps bounds from failing its require.
            dialog.datePicker.minDate = firstMediaDate(mediaZone)
                .atStartOfDay(mediaZone)
                .toInstant()
                .toEpochMilli()
            dialog.setOnDismissListener { editingStart = null }
            dialog.show()
            // Runs when editingStart changes or leaves composition, so a stale picker never stays
            // on screen.
            onDispose { dialog.dismiss() }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Strings.Custom()) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                TextButton(onClick = { editingStart = true }) {
                    Text(t("Start date", "开始日期") + " · " + startDay.mediaDateLabel())
                }
                TextButton(onClick = { editingStart = false }) {
                    Text(t("End date", "结束日期") + " · " + endDay.mediaDateLabel())
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onApply(MediaDateRange(startDay, endDay)) },
                enabled = !endDay.isBefore(startDay) && !startDay.isBefore(firstMediaDate(mediaZone)),
            ) {
                Text(Strings.Confirm())
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.Cancel()) } },
    )
}

// Earliest local day in the zone whose start is not before the Unix epoch.
fun firstMediaDate(zone: ZoneId): LocalDate {
    val epochDay = Instant.EPOCH.atZone(zone).toLocalDate()
    // The local day holding the epoch is kept only if its midnight is at or after 0, as in UTC. In
    // UTC+8 the epoch falls at 08:00 and midnight is -28,800,000 ms, so the next day is returned.
    if (epochDay.atStartOfDay(zone).toInstant().toEpochMilli() >= 0L) return epochDay
    return epochDay.plusDays(1)
}
