/*
 * Builds the home screen frame: a Scaffold whose body is the caller's tab content and whose bottom
 * bar stacks a status strip over a five-item tab bar. HomeShell creates one RecordChrome and one
 * TabChrome per composition and provides them through LocalRecordChrome and LocalTabChrome, so
 * screens inside the content can reach them and turn the bars off. The bottom bar is dropped when
 * the keyboard is open on Talk, when Record is full screen, or when TabChrome.hidden is set.
 * PoseTabBar draws the tabs and their badges, and TabLabel shrinks each label until it fits on one
 * line.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.calls.AvoidKind
import video.pose.app.ui.calls.callAvoid
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * The five-tab home shell: tab content above a bottom bar made of the
 * camera/run strip and the tab bar.
 */

/** Lets screens inside the shell hide the tab bar; null outside the shell. */
val LocalTabChrome: ProvidableCompositionLocal<TabChrome?> = compositionLocalOf { null }

/**
 * Each tab's label, given to t as an English and a Chinese form.
 */
private fun HomeTab.label(): String = when (this) {
    HomeTab.PEOPLE -> t("Devices", "设备")
    HomeTab.RECORD -> t("Record", "录制")
    HomeTab.MEDIA -> t("Media", "媒体")
    HomeTab.TALK -> t("Chat", "聊天")
    HomeTab.SUMMARY -> t("Summary", "总结")
}

/**
 * Because this when is an exhaustive expression over the enum, adding a HomeTab entry will not
 * compile until it gets an icon here, and the same holds for label above.
 */
private fun HomeTab.icon(): ImageVector = when (this) {
    HomeTab.PEOPLE -> Icons.Rounded.Devices
    HomeTab.RECORD -> Icons.Rounded.FiberManualRecord
    HomeTab.MEDIA -> Icons.Rounded.VideoLibrary
    HomeTab.TALK -> Icons.Rounded.RecordVoiceOver
    HomeTab.SUMMARY -> Icons.Rounded.Summarize
}

/**
 * The selected tab is passed in and only reported back through onTab, so the caller owns tab
 * state; state supplies the local camera and remote run data shown in the strip.
 */
@Composable
fun HomeShell(
    state: HomeState,
    tab: HomeTab,
    onTab: (HomeTab) -> Unit,
    onStopThisCamera: () -> Unit,
    onGoToRecord: () -> Unit,
    /** Unread count badged on the Talk tab. Zero renders no badge. */
    talkUnheard: Int = 0,
    summaryDot: Boolean = false,
    content: @Composable () -> Unit
) {
    // On Talk, an open keyboard takes the bottom bar away.
    val imeOpen = tab == HomeTab.TALK &&
        WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Record can go full screen; the bars leave with it.
    val chrome = remember { RecordChrome() }
    // Full screen counts only while Record is the selected tab, so a fullScreen flag left set does
    // not hide the bars on other tabs.
    val recordWarm = tab == HomeTab.RECORD && chrome.fullScreen
    // Screens inside the shell may hide the whole bottom bar.
    val tabs = remember { TabChrome() }
    // The hidden flag removes the whole bottom bar, strip included; the separate tabBarHidden flag
    // read further down only swaps the tab bar for a spacer.
    val tabBarHidden = tabs.hidden
    val palette = Pose
    CompositionLocalProvider(
        LocalRecordChrome provides chrome, LocalTabChrome provides tabs
    ) {
        // The modifier is handed recordWarm, so the shell's inset handling follows the Record
        // full-screen state.
        Scaffold(
            modifier = Modifier.overWindowInsets(recordWarm),
            containerColor = palette.background,
            // Off Record, the bottom bar carries the local camera strip or,
            // without one, the remote run strip, above the tab bar.
            bottomBar = {
                if (!imeOpen && !recordWarm && !tabBarHidden) {
                    Column(modifier = Modifier.callAvoid(AvoidKind.BAR)) {
                        // No strip on Record itself; it shows on the other four tabs.
                        if (tab != HomeTab.RECORD) {
                            // A local camera takes precedence; the remote run strip is considered
                            // only when state.local is null.
                            if (state.local != null) {
                                LocalCameraStrip(
                                    state.local, onStopThisCamera, onGoToRecord
                                )
                            } else {
                                // runStripText returns null when there is no remote run text, and
                                // then no strip is drawn at all.
                                val countdown = runStripText(state.remote)
                                if (countdown != null) {
                                    RunStrip(countdown, onGoToRecord)
                                }
                            }
                        }
                        // With the tab bar gone, this spacer is sized to the navigation bar inset
                        // so the strip above it still clears the system bar.
                        if (tabs.tabBarHidden) {
                            // Without the tab bar, only the navigation bar's
                            // band is painted.
                            Spacer(
                                Modifier
                                    .fillMaxWidth()
                                    .background(palette.surface)
                                    .windowInsetsBottomHeight(
                                        WindowInsets.navigationBars
                                    )
                            )
                        } else {
                            // A non-null local camera is what lights the red dot on the Record
                            // tab.
                            PoseTabBar(tab, onTab, state.local != null, talkUnheard, summaryDot)
                        }
                    }
                }
            }
        ) { inner ->
            Box(Modifier.padding(inner).consumeWindowInsets(inner).fillMaxSize()) { content() }
        }
    }
}

@Composable
private fun PoseTabBar(
    tab: HomeTab,
    onTab: (HomeTab) -> Unit,
    recordActive: Boolean,
    talkUnheard: Int,
    summaryDot: Boolean
) {
    // The palette colour is read here because the drawBehind lambda runs in the draw phase,
    // outside composition.
    val palette = Pose
    val hairline = palette.divider
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Pose.tabBar)
            .background(palette.surface)
            // A hairline along the bar's top edge.
            .drawBehind {
                // A line at y = 0 across the full width, 1dp thick after conversion to pixels by
                // the draw scope's density.
                drawLine(
                    color = hairline,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx()
                )
            }
            .selectableGroup()
    ) {
        // Entry order sets the left-to-right tab order; inside this loop the name t is the
        // HomeTab, shadowing the imported t function.
        HomeTab.entries.forEach { t ->
            val color: Color = if (tab == t) palette.primary else palette.textSecondary
            // Equal weights give every tab the same width, and selectable with Role.Tab inside the
            // row's selectableGroup exposes the row as a tab set to accessibility services.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .minimumInteractiveComponentSize()
                    .selectable(
                        selected = tab == t,
                        role = Role.Tab,
                        onClick = { onTab(t) }
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The when takes the first matching branch, and each branch belongs to a different
                // tab, so a tab shows at most one badge.
                BadgedBox(
                    badge = {
                        when {
                            t == HomeTab.RECORD && recordActive -> Badge(containerColor = palette.recordDot)
                            t == HomeTab.TALK && talkUnheard > 0 -> Badge {
                                // Counts above 99 are capped in text: 150 shows as 99+, 7 shows as
                                // 7, and 0 shows no badge because the branch above is not taken.
                                Text(if (talkUnheard > 99) "99+" else talkUnheard.toString())
                            }
                            // The summary dot is not shown while on the Summary tab.
                            t == HomeTab.SUMMARY && summaryDot && tab != HomeTab.SUMMARY -> Badge()
                        }
                    }
                ) {
                    // No content description, because the label text below already names the tab.
                    Icon(
                        t.icon(),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = color
                    )
                }
                Spacer(Modifier.height(2.dp))
                TabLabel(t.label(), tab == t, color)
            }
        }
    }
}

/**
 * Single-line tab label that shrinks its font in 0.5sp steps, down to
 * [TAB_LABEL_FLOOR], while the line is ellipsized.
 */
@Composable
private fun TabLabel(
    text: String,
    selected: Boolean,
    color: Color
) {
    val base = MaterialTheme.typography.labelSmall
    // Keyed on the theme size and the text, so a new label or a new base size starts again from
    // full size instead of the last shrunk size.
    var size by remember(base.fontSize, text) { mutableStateOf(base.fontSize) }
    Text(
        text = text,
        color = color,
        fontSize = size,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        onTextLayout = {
            if (it.isLineEllipsized(0) &&
                size.value > TAB_LABEL_FLOOR
            ) {
                // Each ellipsized layout lowers the size by 0.5sp, which triggers another layout,
                // repeating until the text fits or reaches the floor; with an 11sp base that is at
                // most four steps, 11 to 10.5, 10, 9.5 and 9, and 9.3 would jump straight to 9.
                size = (size.value - 0.5f)
                    .coerceAtLeast(TAB_LABEL_FLOOR)
                    .sp
            }
        },
        style = base
    )
}

/**
 * The minimum label size in sp; at this size the label stays ellipsized if it still does not fit.
 */
private const val TAB_LABEL_FLOOR = 9f
