package video.pose.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import video.pose.app.ui.BarIcon
import video.pose.app.ui.t
import video.pose.app.ui.talk.ChannelReadOnlyStrip
import video.pose.app.ui.talk.LocalChannelArchive
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.TalkNoticeBanner
import video.pose.app.ui.talk.talkGroupRowName
import video.pose.app.ui.theme.Pose

/** Test tag for the channel-title chevron (the disclosure cue). */
const val GroupBarChevronTag = "groupBarChevron"

/**
 * Top bar for Talk Home. Carries the selected channel's title with a chevron that opens the
 * channel switcher, followed by the caller's actions and Settings. The title is shown on one line
 * and dropped when it does not fit; the chevron is always shown.
 *
 * [middle], when supplied, sits between the channel switcher and the actions. The default is an
 * empty slot.
 *
 * [leading] runs before Settings.
 *
 * [onNotice], when supplied, adds a notice banner below the bar for the talk's current `notice`.
 */
@Composable
fun GroupBar(
    talk: TalkModel,
    onGroups: () -> Unit,
    onSettings: () -> Unit,
    onNotice: (() -> Unit)? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
    leading: @Composable RowScope.() -> Unit = {},
    middle: @Composable RowScope.() -> Unit = {},
) {
    val title = groupBarTitle(talk)
    // One announcement for the whole switcher: the row is a single tap target, so screen readers
    // hear the title and the action together.
    val switchLabel = "$title ${t("Switch channel", "切换频道")}"
    // Used to decide whether the title fits on one line next to the chevron.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Pose.bar)
                .padding(start = Pose.gutter, end = Pose.gutter - 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Channel switcher, left-aligned. The whole column is the tap target.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onGroups)
                    .semantics {
                        contentDescription = switchLabel
                        // Returning true reports the action as handled. It runs the same onGroups
                        // as the visual click.
                        onClick(label = t("Switch channel", "切换频道")) { onGroups(); true }
                    },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                BoxWithConstraints {
                    val titleStyle = MaterialTheme.typography.titleMedium
                    // Measured unwrapped on one line, so this is the title's natural width and is
                    // not clipped to the space available.
                    val fullWidth = measurer.measure(
                        AnnotatedString(title),
                        titleStyle,
                        softWrap = false,
                        maxLines = 1,
                    ).size.width
                    // Must equal the 2.dp spacer plus the 18.dp chevron drawn below, or the fit
                    // test will disagree with what is laid out. Each part is rounded to pixels on
                    // its own: at density 2.625, 2.dp gives 5 px and 18.dp gives 47 px, so 52 px
                    // is reserved.
                    val chevronRow = with(density) { (2.dp.roundToPx() + 18.dp.roundToPx()) }
                    // Drop the title when the row cannot show its natural width; the chevron still
                    // signals that the channel can be switched.
                    val titleFits = fullWidth + chevronRow <= constraints.maxWidth
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The title is either shown whole or not at all; it is never ellipsized.
                        if (titleFits) {
                            Text(
                                title,
                                style = titleStyle,
                                color = Pose.textPrimary,
                                softWrap = false,
                                maxLines = 1,
                            )
                            Spacer(Modifier.width(2.dp))
                        }
                        Icon(
                            Icons.Rounded.ExpandMore,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp).testTag(GroupBarChevronTag),
                            tint = Pose.textSecondary,
                        )
                    }
                }
            }

            // Optional slot between the switcher and the actions.
            middle()

            // Caller-supplied actions, then Settings.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Caller actions come first, so Settings always stays the last icon.
                leading()
                BarIcon(Icons.Rounded.Settings, t("Settings", "设置"), onSettings)
            }
        }
        // A selected, archived channel gets a read-only strip that can restore it.
        val selected = talk.groups.firstOrNull { it.selected && it.archived }
        if (selected != null) {
            val archive = LocalChannelArchive.current
            ChannelReadOnlyStrip(
                true,
                { archive.restore(selected.id) },
                Modifier.padding(vertical = 4.dp),
            )
        }
        // The banner needs both a handler and a current notice. Dismissing it opens the channel
        // switcher.
        if (onNotice != null) {
            talk.notice?.let { notice ->
                TalkNoticeBanner(
                    notice,
                    onClick = onNotice,
                    modifier = Modifier.padding(horizontal = Pose.gutter, vertical = 4.dp),
                    onDismiss = onGroups,
                )
            }
        }
    }
}

/** What the channel-switcher row shows:
 *  - a channel is selected → its display name
 *  - nothing selected but still resolving → "Connecting…"
 *  - nothing selected and nothing resolving → "Channels" when there are channels, else "This phone". */
fun groupBarTitle(talk: TalkModel): String {
    // If more than one channel is selected, the first one names the bar.
    val selected = talk.groups.firstOrNull { it.selected }
    return when {
        // A selection is shown even while still resolving.
        selected != null -> talkGroupRowName(selected)
        // The order of these checks matters: a selection beats resolving, and resolving beats the
        // channel count, so an empty list that is still resolving shows "Connecting…".
        talk.resolving -> t("Connecting…", "正在连接…")
        talk.groups.isNotEmpty() -> t("Channels", "频道")
        else -> t("This phone", "本机")
    }
}
