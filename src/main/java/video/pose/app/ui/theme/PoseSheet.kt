/*
 * Shows modal bottom sheets that open fully expanded and fit their content. PoseModalSheet turns
 * off the sheet's own content insets and caps its content column at the available height minus the
 * status-bar top padding, using poseSheetMaxHeight, with navigation-bar padding at the bottom.
 * PoseSheet wraps its content in a scrolling, padded column inside PoseModalSheet.
 */
package video.pose.app.ui.theme

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.frameAdmission

/** Modal sheet sized to its content, with its height capped below the status bar. */
@Composable
fun PoseModalSheet(
    onDismiss: () -> Unit,
    containerColor: Color = Pose.background,
    content: @Composable () -> Unit,
) {
    // Content insets are zero here because the inner column applies the status-bar clearance and
    // navigation-bar padding itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.frameAdmission(),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = containerColor,
        contentWindowInsets = { WindowInsets(0) },
    ) {
        // BoxWithConstraints supplies maxHeight, the height the sheet offers its content, for the
        // cap below.
        BoxWithConstraints {
            val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
            // The navigation-bar padding sits inside the height cap, so it counts toward the
            // maximum and does not add to it.
            Column(
                modifier = Modifier
                    .heightIn(max = poseSheetMaxHeight(maxHeight, top))
                    .navigationBarsPadding(),
            ) { content() }
        }
    }
}

/** Fit-to-content sheet that scrolls internally after reserving the status-bar clearance. */
@Composable
fun PoseSheet(
    onDismiss: () -> Unit,
    containerColor: Color = Pose.background,
    content: @Composable ColumnScope.() -> Unit,
) {
    PoseModalSheet(onDismiss = onDismiss, containerColor = containerColor) {
        // The scroll comes before the padding, so the padding scrolls along with the content once
        // it reaches the cap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Pose.gutter, vertical = 8.dp),
        ) { content() }
    }
}

/**
 * For example, 800dp available and a 24dp status bar give 776dp, while 20dp and 24dp give -4dp,
 * which is clamped to 0dp.
 */
internal fun poseSheetMaxHeight(maxHeight: Dp, top: Dp): Dp = (maxHeight - top).coerceAtLeast(0.dp)
