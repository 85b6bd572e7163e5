package video.pose.app.ui.summary

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.ui.home.GroupBar
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.talkGroupRowName

/**
 * The summary tab. Shows the selected group's summaries, or the group bar with a centered
 * notice when there is no surface or no selected group.
 */
@Composable
fun SummaryTab(
    surface: DaySummariesSurface?,
    talk: TalkModel,
    labels: SummaryLabels,
    doors: SummaryDoors,
    onGroups: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        // The first group flagged as selected wins; if none is flagged, this is null and the
        // fallback branch renders.
        val group = talk.groups.firstOrNull { it.selected }
        if (surface == null || group == null) {
            GroupBar(talk, onGroups, onSettings)
            when {
                // A missing surface shows the same no-group heading, and likewise only once
                // resolving has finished.
                surface == null ->
                    if (!talk.resolving) Centered { SummaryText(labels.headingNoGroup) }
                // While groups are still resolving and a surface exists, nothing renders below the
                // bar, so the no-group notice appears only after resolution finishes.
                talk.resolving -> Unit
                else -> Centered { SummaryText(labels.headingNoGroup) }
            }
        } else {
            SummaryBody(
                surface = surface,
                groupId = group.id,
                generation = group.generation,
                groupName = talkGroupRowName(group),
                talk = talk,
                labels = labels,
                doors = doors,
                onGroups = onGroups,
                onSettings = onSettings,
            )
        }
    }
}

/** True when a reported fetch error must NOT render a retry banner (a door owns it). */
internal fun errorOwnedElsewhere(error: DayFetchError): Boolean =
    error is DayFetchError.Reauth ||
        error is DayFetchError.Forbidden ||
        error is DayFetchError.Offline ||
        error is DayFetchError.Superseded ||
        error is DayFetchError.SummarizerUnavailable ||
        error is DayFetchError.DecodeFailure ||
        error is DayFetchError.Cancelled
