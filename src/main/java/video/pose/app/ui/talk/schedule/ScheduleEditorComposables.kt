package video.pose.app.ui.talk.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The RowScope receiver means this can only be called inside a row slot, such as button content.
 * The error color marks discarding as the destructive choice.
 */
@Composable private fun RowScope.discardButtonLabel() {
    Text(t("Discard", "放弃"), color = MaterialTheme.colorScheme.error)
}

/**
 * Secondary text color, unlike the error color on Discard, marks this as the non-destructive
 * choice.
 */
@Composable private fun RowScope.keepEditingButtonLabel() {
    Text(t("Keep editing", "继续编辑"), color = Pose.textSecondary)
}

@Composable private fun discardChangesTitle() {
    Text(t("Discard changes?", "放弃修改？"), style = MaterialTheme.typography.titleMedium)
}

/** Swipe-to-dismiss background filled with the error color. */
@Composable private fun RowScope.swipeToDismissBackground() {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.error))
}
